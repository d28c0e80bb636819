package de.evlator.gong.model.broadcast;

/**
 * The current time on the scale of broadcast times.
 */
public class TimeUtil {

	public static int getTimeInt() {
		return BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L));
	}
}
