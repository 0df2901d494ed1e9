package unnamed;

/**
 * The owner that HandlerUI is started for.
 */
public interface HandlerUIIFace {
	void changeSet();
}
