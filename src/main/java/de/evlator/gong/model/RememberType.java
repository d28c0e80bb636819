package de.evlator.gong.model;

/**
 * How a broadcast is remembered. The minutes are the lead time of the notification and are
 * stored per broadcast (-1: remembered without notification; -2 is kept free as the watch list's
 * "absent" marker). The ordinal travels in intents, so the order is fixed.
 */
public enum RememberType {
	DontRemember(false, false, Integer.MIN_VALUE, "Nicht merken"),
	RememberWithoutNotificaton(true, false, -1, "Merken ohne Erinnerung"),
	RememberWithNotificationAtBegin(true, true, 0, "Erinnerung zu Beginn"),
	RememberWithNotification5MinutesBeforeBegin(true, true, 5, "Erinnerung 5 Minuten vorher");

	private final boolean aRemember;
	private final boolean aAlert;
	private final int aMinutes;
	private final String aLabel;

	RememberType(boolean pRemember, boolean pAlert, int pMinutes, String pLabel) {
		aRemember = pRemember;
		aAlert = pAlert;
		aMinutes = pMinutes;
		aLabel = pLabel;
	}

	public boolean remember() {
		return aRemember;
	}

	public boolean alert() {
		return aAlert;
	}

	public int minutes() {
		return aMinutes;
	}

	/**
	 * The remembering type stored with the given minutes, or pDefault when none matches.
	 */
	public static RememberType valueByMinutes(int pMinutes, RememberType pDefault) {
		for (RememberType type : values()) {
			if (type.aRemember && type.aMinutes == pMinutes) {
				return type;
			}
		}
		return pDefault;
	}

	@Override
	public String toString() {
		return aLabel;
	}
}
