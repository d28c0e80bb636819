package de.evlator.gong.model;

/**
 * The time choices of the program views. The ordinal travels in the "timeHint" extra and the
 * name is used as view tag, so names and order are fixed; toString is the label.
 */
public enum Time {
	Now("Jetzt"),
	Soon("Gleich"),
	PrimeTime("20:15"),
	NightTime("22:00"),
	Today("Heute"),
	Tomorrow("Morgen"),
	DayAfterTomorrow("Übermorgen"),
	Yesterday("Gestern"),
	User("Auswahl"),
	OtherDateTime("Anderer Zeitpunkt"),
	OtherDate("Anderes Datum");

	private final String aLabel;

	Time(String pLabel) {
		aLabel = pLabel;
	}

	@Override
	public String toString() {
		return aLabel;
	}
}
