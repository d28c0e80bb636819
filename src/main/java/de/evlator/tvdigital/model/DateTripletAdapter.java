/*
 * Limits the inherited day list to its first three rows: today, tomorrow and the day after.
 */
package de.evlator.tvdigital.model;

public class DateTripletAdapter extends DateAdapter {

	@Override
	public int getCount() {
		return 3;
	}
}
