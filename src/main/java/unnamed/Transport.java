package unnamed;

/**
 * Held by BaseChannel for its callers; the channel calls none of its members.
 */
public interface Transport {
}
