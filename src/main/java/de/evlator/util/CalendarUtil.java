package de.evlator.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import de.evlator.gong.model.Time;

/**
 * Day arithmetic and the German day / time labels of the time selection. All times are epoch
 * seconds read in the device's time zone.
 */
public final class CalendarUtil {

    private static final String[] DAY_SHORT = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

    private CalendarUtil() {
    }

    /**
     * Local midnight of the day that holds the given time, in seconds.
     */
    public static int getStartOfDay(final int seconds) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    /**
     * 0 for Monday up to 6 for Sunday.
     */
    public static int getDayOfWeekStartingMonday(final long millis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**
     * The day relative to today: "Gestern", "Heute", "Morgen", "Übermorgen", else "Mo 12.5.".
     * With the hint User the time is added, e.g. "Heute, 18:30".
     */
    public static CharSequence formatDaySelection(final Context context, final int seconds, final Time timeHint) {
        final String day = formatDay(seconds);
        return timeHint == Time.User ? day + ", " + formatTime(seconds) : day;
    }

    /**
     * The day with its full week day name, e.g. "Heute, Montag 12.5." or "Mittwoch 14.5.".
     */
    public static String formatLongDaySelection(final Context context, final int seconds) {
        final String relative = getRelativeDayName(seconds);
        final String day = new SimpleDateFormat("EEEE d.M.", Locale.GERMAN).format(new Date(seconds * 1000L));
        return relative != null ? relative + ", " + day : day;
    }

    /**
     * Day and time, e.g. "Morgen, 20:15 Uhr"; with the hint Now "Jetzt, 14:03 Uhr".
     */
    public static CharSequence formatDayTimeSelection(final Context context, final int seconds, final Time timeHint) {
        final String day = timeHint == Time.Now ? "Jetzt" : formatDay(seconds);
        return day + ", " + formatTime(seconds) + " Uhr";
    }

    private static String formatDay(final int seconds) {
        final String relative = getRelativeDayName(seconds);
        if (relative != null) {
            return relative;
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        return DAY_SHORT[getDayOfWeekStartingMonday(calendar.getTimeInMillis())] + " "
            + calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + ".";
    }

    private static String formatTime(final int seconds) {
        return new SimpleDateFormat("HH:mm", Locale.GERMAN).format(new Date(seconds * 1000L));
    }

    private static String getRelativeDayName(final int seconds) {
        final Calendar today = Calendar.getInstance();
        final Calendar day = Calendar.getInstance();
        day.setTimeInMillis(seconds * 1000L);
        int diff = 0;
        // walks day by day, so days of 23 or 25 hours count as one day
        while (diff > -2 && diff < 3 && !sameDay(today, day)) {
            if (day.before(today)) {
                day.add(Calendar.DAY_OF_YEAR, 1);
                diff--;
            } else {
                day.add(Calendar.DAY_OF_YEAR, -1);
                diff++;
            }
        }
        if (!sameDay(today, day)) {
            return null;
        }
        switch (diff) {
            case -1:
                return "Gestern";
            case 0:
                return "Heute";
            case 1:
                return "Morgen";
            case 2:
                return "\u00dcbermorgen";
            default:
                return null;
        }
    }

    private static boolean sameDay(final Calendar a, final Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
