package de.evlator.gong.model.broadcast;

/**
 * Told about the loading of a {@link BroadcastDataNG}; all calls come on the main thread.
 */
public interface IBroadcastDataNGListener {

	void onBroadcastDataStart(BroadcastDataNG data);

	void onBroadcastDataUpdate(BroadcastDataNG data);

	void onBroadcastDataDone(BroadcastDataNG data);

	void onBroadcastDataFailed(BroadcastDataNG data, String message, int httpStatus);
}
