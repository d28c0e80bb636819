/*
 * Wraps the system AlarmManager behind IAlarmManagerCompat. newInstance fetches the manager from
 * the context, and the alarm-clock choice stays fixed for the life of the instance. Each set call
 * then picks the strongest kind of alarm the device allows at that moment. cancel goes straight to
 * the manager, so it removes an alarm by its PendingIntent whichever kind set it.
 */
package de.evlator.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Sets exact alarms where the system allows them. With useAlarmClock the alarm is set as an alarm
 * clock (shown to the user, allowed in idle mode); the show intent is what the system opens when
 * the user taps that alarm.
 */
public final class AlarmManagerCompat {

    public interface IAlarmManagerCompat {

        void set(int type, long triggerAtMillis, PendingIntent operation);

        void set(int type, long triggerAtMillis, PendingIntent operation, PendingIntent showIntent);

        void cancel(PendingIntent operation);
    }

    private AlarmManagerCompat() {
    }

    public static IAlarmManagerCompat newInstance(final Context context, final boolean useAlarmClock) {
        return new Impl((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), useAlarmClock);
    }

    private static final class Impl implements IAlarmManagerCompat {

        private final AlarmManager aAlarmManager;
        private final boolean aUseAlarmClock;

        Impl(final AlarmManager alarmManager, final boolean useAlarmClock) {
            aAlarmManager = alarmManager;
            aUseAlarmClock = useAlarmClock;
        }

        @Override
        public void set(final int type, final long triggerAtMillis, final PendingIntent operation) {
            set(type, triggerAtMillis, operation, null);
        }

        @Override
        public void set(final int type, final long triggerAtMillis, final PendingIntent operation, final PendingIntent showIntent) {
            // Before Android 12 (S) exact alarms need no permission, and from S on
            // canScheduleExactAlarms reports whether they are allowed. When they are not, the
            // plain set below is inexact and may be delayed, and useAlarmClock has no effect.
            final boolean exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || aAlarmManager.canScheduleExactAlarms();
            if (aUseAlarmClock && exactAllowed) {
                // The type argument is dropped here because an alarm clock always fires at
                // wall-clock time. The three-argument set passes a null showIntent.
                aAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent), operation);
            } else if (exactAllowed) {
                aAlarmManager.setExact(type, triggerAtMillis, operation);
            } else {
                aAlarmManager.set(type, triggerAtMillis, operation);
            }
        }

        @Override
        public void cancel(final PendingIntent operation) {
            aAlarmManager.cancel(operation);
        }
    }
}
