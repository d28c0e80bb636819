/*
 * Drives the app under Robolectric the way a device and launcher would, keeping its own back stack
 * of activity controllers. start prepares the device and opens the launcher activity. step parses
 * one text command and acts on the screen. settle and settleUntil advance the main looper while
 * draining the activities and services the app asked for, destroying finished activities and
 * passing their results to the caller below. Lookups and output (find, shows, dump, show) search
 * the top activity's window, its showing dialog and popup, newest first; one counter numbers every
 * PNG written.
 */
package de.lorvanix.tvdigital.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device around the app under Robolectric, for the start command (AppStart) and the tests:
 * starts the launcher activity and the activities and services the app asks for, delivers results,
 * alarms, notification taps, links and widget taps, and reads the screen (visible texts, PNGs).
 * Steps: tap:NAME, longtap:NAME (NAME = id name or text), touch:X,Y (pixels), type:NAME=TEXT, submit:NAME, back,
 * seek:N, wait:SECONDS, link:URI, alarm, notification, widget, widget:ROW, network:off|on.
 */
public class Host {
    /**
     * Back stack with the oldest entry first and the foreground activity last. startActivity
     * pushes and reorders it, and settleUntil removes entries whose activity is finishing.
     */
    private final List<ActivityController<? extends Activity>> aStack = new ArrayList<>();
    private Application aApp;
    /**
     * Sequence number for PNG file names, shared by show and widget so the files sort in the order
     * they were taken.
     */
    private int aShot;
    /**
     * Id of the widget the host has placed, or -1 until the first widget step creates one; later
     * widget steps reuse it.
     */
    private int aWidgetId = -1;

    /** Prepares the device and starts the app from its launcher activity. */
    public Host start() throws Exception {
        // Device.prepare runs before the launch so the data server, content providers and billing
        // binding exist when the first activity comes up.
        aApp = org.robolectric.RuntimeEnvironment.getApplication();
        Device.prepare(aApp);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(aApp.getPackageName());
        List<ResolveInfo> found = aApp.getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first resolved launcher activity; the list is assumed non-empty.
        ActivityInfo info = found.get(0).activityInfo;
        launch.setClassName(aApp, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launch);
        // Four seconds of settling let the first screen load and start any follow-up activities
        // before start returns.
        settle(4000);
        return this;
    }

    // ---- the host's part ----

    public Activity top() {
        // null when the stack is empty, for example after the last activity finished.
        return aStack.isEmpty() ? null : aStack.get(aStack.size() - 1).get();
    }

    /**
     * Handles a start request like the system would, but only within the app: it resolves an
     * implicit intent, applies the task flags to the host's stack, or creates a new activity on
     * top and then pauses the one below. Targets outside the app, or classes that cannot be
     * loaded, are only logged.
     */
    public void startActivity(Intent intent) {
        ComponentName cn = intent.getComponent();
        // For an implicit intent the first resolving activity is used. If nothing resolves and the
        // intent is a chooser, its title, wrapped intent and text are printed, so share actions
        // show in the output.
        if (cn == null) {
            List<ResolveInfo> r = aApp.getPackageManager().queryIntentActivities(intent, 0);
            if (r.isEmpty()) {
                System.out.println("[host] no activity for " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
                if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                    Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("[host] chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + inner
                            + (inner != null && inner.getExtras() != null ? " text=" + inner.getStringExtra(Intent.EXTRA_TEXT) : ""));
                }
                return;
            }
            cn = new ComponentName(r.get(0).activityInfo.packageName, r.get(0).activityInfo.name);
            // An implicit intent resolving to another package, such as a browser, is logged and
            // not started.
            if (!aApp.getPackageName().equals(cn.getPackageName())) {
                System.out.println("[host] outside app " + cn + " for " + intent);
                return;
            }
        }
        // Explicit intents get the same package check.
        if (!aApp.getPackageName().equals(cn.getPackageName())) {
            System.out.println("[host] outside app for " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("[host] class not in the build: " + cn.getClassName());
            return;
        }
        int flags = intent.getFlags();
        // CLEAR_TASK empties the whole stack, destroying from the top down, before the new
        // activity is created.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!aStack.isEmpty()) {
                destroy(aStack.remove(aStack.size() - 1));
            }
        }
        // With CLEAR_TOP, SINGLE_TOP or REORDER_TO_FRONT, the newest instance of the class is
        // searched from the top. Example: with stack A,B,C, a CLEAR_TOP start of A destroys C,
        // then B, and gives the intent to A; REORDER_TO_FRONT for B moves B above C.
        if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0) {
            for (int i = aStack.size() - 1; i >= 0; i--) {
                if (aStack.get(i).get().getClass() == cls) {
                    boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
                    // SINGLE_TOP alone only reuses an instance already on top; a match lower down
                    // ends the search and a fresh instance is created.
                    if (!clearTop && i != aStack.size() - 1 && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0) {
                        break;
                    }
                    ActivityController<? extends Activity> found = aStack.get(i);
                    if (clearTop) {
                        while (aStack.size() - 1 > i) {
                            destroy(aStack.remove(aStack.size() - 1));
                        }
                    } else {
                        // Reorder: the instance moves to the top, and the activity that was on top
                        // is paused and stopped.
                        aStack.remove(i);
                        if (!aStack.isEmpty()) {
                            pause(aStack.get(aStack.size() - 1));
                        }
                        aStack.add(found);
                    }
                    // A match that is already finishing is not reused; the search ends and a new
                    // instance is created.
                    if (found.get().isFinishing()) {
                        break;
                    }
                    // The reused activity gets onNewIntent between pause and resume.
                    found.pause();
                    found.newIntent(intent);
                    found.resume();
                    return;
                }
            }
        }
        Activity previous = top();
        // A new instance is pushed and setup takes it through create, start and resume. Only after
        // that is the previous top paused and stopped.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        aStack.add(c);
        c.setup();
        // A predecessor that is already finishing is left alone; the next settle destroys it.
        if (previous != null && !previous.isFinishing()) {
            pause(aStack.get(aStack.size() - 2));
        }
    }

    /**
     * Moves an activity to stopped. A controller already past that state throws, and the exception
     * is swallowed, so a repeated call does nothing.
     */
    private static void pause(ActivityController<? extends Activity> c) {
        try {
            c.pause().stop();
        } catch (RuntimeException e) {
            // already paused
        }
    }

    /**
     * Runs the full pause, stop and destroy chain. If a step throws because the activity was
     * already past it, destroy alone is tried, and a second failure is ignored.
     */
    private static void destroy(ActivityController<? extends Activity> c) {
        try {
            c.pause().stop().destroy();
        } catch (RuntimeException e) {
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
    }

    /** Lets time pass like a device would: the main looper runs, started components come up, finished ones go. */
    public void settle(long millis) throws Exception {
        // Runs with a condition that never holds, so it always uses the full time.
        settleUntil(() -> false, millis);
    }

    /** Lets time pass until the condition holds (checked between steps) or the time is up; tells which. */
    public boolean settleUntil(java.util.function.BooleanSupplier done, long millis) throws Exception {
        // The deadline is wall-clock time. Each round idles the looper 50 ms and sleeps 50 ms, so
        // settle(3000) makes about 30 rounds, fewer when rounds take longer.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Checked before each round, so a condition that is already true returns without
            // advancing the looper.
            if (done.getAsBoolean()) {
                return true;
            }
            // Advances the main looper by 50 ms, running the messages that come due; the real
            // sleep lets work on other threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (top() != null) {
                // a frame: views that animate by scrolling (drawers, pagers) move on, as a device's drawing would make them
                computeScroll(top().getWindow().getDecorView());
            }
            Intent next;
            // Each started activity may start more, and this loop picks those up in the same
            // round, in the order they were asked for.
            while ((next = shadowOf(aApp).getNextStartedActivity()) != null) {
                startActivity(next);
            }
            Intent service;
            while ((service = shadowOf(aApp).getNextStartedService()) != null) {
                startService(service);
            }
            // Walks from the top down so that removing an entry does not shift the ones still to
            // check. A finishing activity is removed and destroyed, its result goes to the entry
            // below, and if it was on top that entry returns to the foreground.
            for (int i = aStack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = aStack.get(i);
                if (c.get().isFinishing()) {
                    aStack.remove(i);
                    // The caller is the entry directly below, the one that was in front when this
                    // activity started.
                    Activity caller = i > 0 ? aStack.get(i - 1).get() : null;
                    destroy(c);
                    if (caller != null) {
                        try {
                            // The finished activity's own launch intent is passed so the caller's
                            // pending request can be matched.
                            shadowOf(caller).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                        } catch (RuntimeException e) {
                            // not started for a result
                        }
                    }
                    // i equal to the new size means the removed entry was the top. Example: with
                    // stack A,B and B finishing, i is 1 and the size becomes 1, so A restarts and
                    // resumes.
                    if (i == aStack.size() && i > 0) {
                        try {
                            // restart runs onRestart and onStart for a stopped activity; if the
                            // activity was never stopped and this throws, only resume runs.
                            aStack.get(i - 1).restart().resume();
                        } catch (RuntimeException e) {
                            aStack.get(i - 1).resume();
                        }
                    }
                }
            }
        }
        // A final check after the deadline, so the result tells whether the condition held by the
        // end.
        return done.getAsBoolean();
    }

    /**
     * Depth first, calls computeScroll on every view in the tree, as a draw pass does, so
     * scroller-driven views advance one step per call.
     */
    private static void computeScroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                computeScroll(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Builds a new service instance for every started intent and delivers one start command (flags
     * 0, start id 1), so nothing is kept from an earlier start. Implicit service intents are only
     * logged.
     */
    private void startService(Intent intent) {
        try {
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                System.out.println("[host] implicit service " + intent);
                return;
            }
            Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            System.out.println("[host] service not in the build: " + intent.getComponent());
        }
    }

    // ---- steps ----

    /** One step, as the README lists them. */
    public void step(String step) throws Exception {
        System.out.println();
        System.out.println("> " + step);
        // Splits at the first colon. Example: "type:q=a:b" gives the verb type and the argument
        // "q=a:b"; a step without a colon has an empty argument.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        switch (verb) {
            case "tap":
                // A tap on a view outside a showing dialog may cancel that dialog before the click
                // reaches the view.
                click(outsideDialog(find(arg)), false);
                break;
            case "longtap":
                click(outsideDialog(find(arg)), true);
                break;
            case "seek":
                // The SeekBar is looked up under the last root from roots(): the popup if one
                // shows, else the dialog, else the activity window.
                de.evlator.ui.util.ViewUtil.findViewByClass(roots().get(roots().size() - 1), android.widget.SeekBar.class).setProgress(Integer.parseInt(arg));
                break;
            case "touch": {
                // a finger at a point of the screen (pixels, as in the PNG), e.g. on a button a view draws itself
                float x = Float.parseFloat(arg.substring(0, arg.indexOf(',')));
                // Example: "touch:120,300" splits at the comma into x 120 and y 300, in decor-view
                // pixels, the same coordinates as the activity's PNG.
                float y = Float.parseFloat(arg.substring(arg.indexOf(',') + 1));
                View root = top().getWindow().getDecorView();
                long t = android.os.SystemClock.uptimeMillis();
                // A down and an up at the same point, 60 ms apart, make a tap rather than a long
                // press or a move.
                root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            case "type": {
                // Splits at the first '=', so the typed text may itself contain '='. The named
                // view must be an EditText for the cast.
                String name = arg.substring(0, arg.indexOf('='));
                ((EditText) find(name)).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            }
            case "submit": {
                TextView t = (TextView) find(arg);
                // Sends the field's own IME action, or DONE when none is set, so an editor
                // listener that checks for a specific action gets the one it expects.
                int action = t.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                t.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "back":
                back();
                break;
            case "wait":
                // The argument is in seconds: "wait:5" settles for 5000 ms.
                settle(Long.parseLong(arg) * 1000);
                break;
            case "link":
                // A deep link is resolved like any implicit intent, so only the app's own
                // activities can open it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "alarm":
                alarm();
                break;
            case "notification":
                notification();
                break;
            case "widget":
                widget(arg);
                break;
            case "network":
                // Any argument other than "off" turns the network back on.
                network(!arg.equals("off"));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * The proxy selector in effect when the class loads; it is put back when the network comes up.
     */
    private static final java.net.ProxySelector DIRECT = java.net.ProxySelector.getDefault();
    /**
     * The active network saved when going offline and restored when coming back; null if none was
     * active at that moment.
     */
    private android.net.NetworkInfo aNetwork;

    /** The device loses / regains its connection: no active network, and requests go nowhere (a closed port). */
    public void network(boolean up) {
        // Both the connectivity state the app can query and the JVM-wide proxy selector are
        // switched, so app checks and actual requests agree.
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved only when going down while one is active, so a second "off" keeps
        // the first saved network.
        if (!up && cm.getActiveNetworkInfo() != null) {
            aNetwork = cm.getActiveNetworkInfo();
        }
        // Going up with nothing saved leaves the connectivity state as it is; only the proxy is
        // reset.
        if (!up || aNetwork != null) {
            shadowOf(cm).setActiveNetworkInfo(up ? aNetwork : null);
        }
        // While offline, every URI is routed to an HTTP proxy at loopback port 1, so requests that
        // use the default selector do not reach the data server.
        java.net.ProxySelector.setDefault(up ? DIRECT : new java.net.ProxySelector() {
            @Override
            public List<java.net.Proxy> select(java.net.URI uri) {
                return java.util.Collections.singletonList(new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, java.io.IOException ioe) {
            }
        });
    }

    private void back() {
        // A showing dialog of the top activity takes the back press before the activity does.
        Dialog d = topDialog();
        if (d != null) {
            d.onBackPressed();
            return;
        }
        // the back key reaches the activity's onBackPressed (the dispatcher's fallback would skip an override)
        Activity a = top();
        if (a != null) {
            a.onBackPressed();
        }
    }

    private void alarm() throws Exception {
        // Fires the next alarm the app scheduled, right now, after printing how far away its
        // trigger time was.
        AlarmManager am = (AlarmManager) aApp.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager sam = shadowOf(am);
        ShadowAlarmManager.ScheduledAlarm next = sam.peekNextScheduledAlarm();
        if (next == null) {
            System.out.println("[host] no alarm is set");
            return;
        }
        // RTC types count from the wall clock, the others from elapsedRealtime. Example: an RTC
        // alarm set 90000 ms ahead prints 90 s, and a trigger already past prints 0.
        long wait = next.getTriggerAtMs() - (next.getType() == AlarmManager.RTC_WAKEUP || next.getType() == AlarmManager.RTC
                ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime());
        // The app reads the real clock, which Robolectric does not move: the alarm is delivered now.
        System.out.println("[host] time passes " + Math.max(0, wait / 1000) + " s to the next alarm");
        sam.fireAlarm(next);
    }

    /**
     * Taps the newest posted notification by sending its content intent; whatever it starts is
     * picked up by the next settle.
     */
    private void notification() throws Exception {
        NotificationManager nm = (NotificationManager) aApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        if (all.isEmpty()) {
            System.out.println("[host] no notification");
            return;
        }
        // The newest is chosen by its when field; >= lets a later entry in the list win a tie.
        Notification newest = all.get(0);
        for (Notification n : all) {
            if (n.when >= newest.when) {
                newest = n;
            }
        }
        System.out.println("[host] tap notification \"" + newest.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                + newest.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        newest.contentIntent.send();
    }

    /**
     * Places the app's first widget provider once, then shows and photographs the widget at a
     * launcher-like size. If a row is given, it also taps that row, named by id name, text, a
     * 1-based number, or one of the app's row labels.
     */
    @SuppressWarnings("unchecked")
    private void widget(String row) throws Exception {
        AppWidgetManager awm = AppWidgetManager.getInstance(aApp);
        // Only on the first widget step is the provider found, through the update broadcast, and
        // the widget created with its initial layout.
        if (aWidgetId < 0) {
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(aApp.getPackageName());
            List<ResolveInfo> r = aApp.getPackageManager().queryBroadcastReceivers(update, 0);
            if (r.isEmpty()) {
                System.out.println("[host] no widget provider");
                return;
            }
            Class<? extends AppWidgetProvider> cls = (Class<? extends AppWidgetProvider>) Class.forName(r.get(0).activityInfo.name);
            // The provider's initial layout, as a launcher reads it from the receiver's meta-data.
            int layout = 0;
            ActivityInfo ri = aApp.getPackageManager().getReceiverInfo(new ComponentName(aApp, cls), PackageManager.GET_META_DATA);
            int xml = ri.metaData != null ? ri.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) : 0;
            if (xml != 0) {
                XmlResourceParser parser = aApp.getResources().getXml(xml);
                // Skips the document start and anything before the root element, whose attributes
                // carry initialLayout.
                while (parser.next() != XmlPullParser.START_TAG) {
                    // to the appwidget-provider element
                }
                layout = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            }
            // Without the meta-data or the attribute, layout stays 0 when the widget is created.
            aWidgetId = shadowOf(awm).createWidget(cls, layout);
            System.out.println("[host] widget " + aWidgetId + " added");
        }
        // Lets the provider's update push its RemoteViews before they are read below.
        settle(1500);
        // A launcher shows the widget's views in an AppWidgetHostView, which collection widgets need
        // (their rows come from the app's RemoteViewsService, their taps go through the click template).
        Object info = ((java.util.Map<?, ?>) ReflectionHelpers.getField(shadowOf(awm), "widgetInfos")).get(aWidgetId);
        AppWidgetHostView v = new AppWidgetHostView(aApp);
        // A tap sends the view's PendingIntent, with a row's fill-in intent merged in, as the launcher does.
        // A tap sends the view's PendingIntent, with a row's fill-in intent merged in, as the launcher
        // does; a broadcast goes to the app's receivers that the manifest's filters (data scheme included) name.
        RemoteViews.InteractionHandler tap = (view, pending, response) -> {
            // The fill-in intent of a tapped collection row comes with the response; it is null
            // for a plain view.
            Intent fillIn = response.getLaunchOptions(view).first;
            // Broadcast PendingIntents are not sent through the system: their saved intent, merged
            // with the fill-in, goes straight to the matching receivers.
            if (shadowOf(pending).isBroadcast()) {
                Intent sent = new Intent(shadowOf(pending).getSavedIntent());
                if (fillIn != null) {
                    sent.fillIn(fillIn, 0);
                }
                sendToReceivers(sent);
                return true;
            }
            try {
                // Activity and service PendingIntents are sent with the fill-in; a started
                // activity appears on the next settle.
                pending.send(aApp, 0, fillIn);
            } catch (android.app.PendingIntent.CanceledException e) {
                System.out.println("[host] widget intent cancelled");
            }
            return true;
        };
        // The views are inflated with the tap handler, so every click on them goes through it.
        v.addView(((RemoteViews) ReflectionHelpers.getField(info, "lastRemoteViews")).apply(aApp, v, tap));
        AdapterView<?> list = findAdapterView(v);
        if (list instanceof android.widget.AbsListView && list.getAdapter() != null) {
            // The rows come from the app's RemoteViewsFactory; as the system does, each row is marked
            // as a collection child, so its fill-in intent reaches the list's click template.
            Object shadow = org.robolectric.shadow.api.Shadow.extract(list.getAdapter());
            list.getAdapter().getCount();
            // The app's RemoteViewsFactory is taken by reflection from the adapter Robolectric set
            // on the list.
            final android.widget.RemoteViewsService.RemoteViewsFactory factory = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(shadow, "adapter"), "val$remoteViewsFactory");
            ((android.widget.AbsListView) list).setAdapter(new android.widget.BaseAdapter() {
                @Override
                public int getCount() {
                    return factory.getCount();
                }

                @Override
                public Object getItem(int position) {
                    // No item objects are needed, because each row is built from the factory's
                    // RemoteViews.
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return factory.getItemId(position);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    RemoteViews rv = factory.getViewAt(position);
                    ReflectionHelpers.callInstanceMethod(rv, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
                    // Each row is inflated with the same tap handler, so a tap on a row carries
                    // its fill-in intent.
                    return rv.apply(aApp, parent, tap);
                }
            });
        }
        settle(500);
        // The launcher gives the widget its cells (about 4 x 5): lists lay out their rows only at a size.
        float dp = aApp.getResources().getDisplayMetrics().density;
        v.measure(View.MeasureSpec.makeMeasureSpec((int) (300 * dp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (520 * dp), View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        System.out.println("[host] widget shows:");
        dump(v, "  ");
        if (list != null) {
            // This is the number of laid-out rows, which can be fewer than the factory's count
            // when rows do not fit the height.
            System.out.println("  (a list of " + list.getChildCount() + " rows)");
        }
        // The PNG takes its number from the same counter as show, so after shots 00 to 02 it is
        // written as 03-widget.png.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/screens", String.format("%02d-widget.png", aShot++));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  widget screen: " + f.getPath());
        if (!row.isEmpty()) {
            // First tries a match by id name or text in the laid-out host view.
            View target = findIn(v, row);
            if (target == null && list != null) {
                // The rows may be pictures of their labels (no text views): a person reads them; the
                // host finds the row by number or by its label among the app's row labels.
                int n = row.matches("\\d+") ? Integer.parseInt(row) - 1 : -1;
                int labels = aApp.getResources().getIdentifier("array_btn_text", "array", aApp.getPackageName());
                if (n < 0 && labels != 0) {
                    n = java.util.Arrays.asList(aApp.getResources().getStringArray(labels)).indexOf(row);
                }
                // Only laid-out rows can be tapped; an index past the children gives no target.
                target = n >= 0 && n < list.getChildCount() ? list.getChildAt(n) : null;
            }
            if (target == null) {
                System.out.println("[host] no widget row " + row);
                return;
            }
            // The finger lands on the innermost view of the row that takes taps.
            while (target instanceof ViewGroup && ((ViewGroup) target).getChildCount() == 1
                    && ((ViewGroup) target).getChildAt(0).hasOnClickListeners()) {
                target = ((ViewGroup) target).getChildAt(0);
            }
            click(target, false);
        }
    }

    /**
     * Delivers a broadcast by creating each matching receiver with its no-argument constructor and
     * calling onReceive directly on this thread, in resolution order.
     */
    private void sendToReceivers(Intent intent) {
        List<ResolveInfo> r = aApp.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (r.isEmpty()) {
            System.out.println("[host] no receiver for " + intent);
        }
        for (ResolveInfo ri : r) {
            try {
                ((android.content.BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(aApp, intent);
            } catch (ReflectiveOperationException e) {
                System.out.println("[host] receiver not in the build: " + ri.activityInfo.name);
            }
        }
    }

    // ---- looking at the screen ----

    private static AdapterView<?> findAdapterView(View v) {
        // Depth first, returns the first AdapterView, which may be the view itself, or null.
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> a = findAdapterView(((ViewGroup) v).getChildAt(i));
                if (a != null) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Searches the roots newest first (popup, dialog, then activity window), so a view in a dialog
     * wins over one with the same name beneath it. When nothing matches it throws, which ends the
     * run.
     */
    public View find(String name) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findIn(roots.get(i), name);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no visible view \"" + name + "\"");
    }

    /** Whether a view with that id name or text is on screen. */
    public boolean shows(String name) {
        // Turns find's exception into false, for use as a settleUntil condition.
        try {
            return find(name) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private View findIn(View v, String name) {
        // a person reaches only what is on screen (not, say, a pager's page beside it)
        if (v == null || v.getVisibility() != View.VISIBLE || (v.getWidth() > 0 && !v.getGlobalVisibleRect(new android.graphics.Rect()))) {
            return null;
        }
        // Matches by resource entry name or exact text. The first match in depth-first order wins,
        // so a parent with that id is found before its children.
        if (name.equals(idName(v)) || (v instanceof TextView && name.contentEquals(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findIn(g.getChildAt(i), name);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A touch outside a dialog that closes on such touches closes it first, as on a device. */
    private View outsideDialog(View v) {
        Dialog d = topDialog();
        // The dialog is cancelled only when the view lies in another window and the dialog closes
        // on outside touches; the view is returned either way, to be clicked.
        if (d != null && v.getRootView() != d.getWindow().getDecorView() && shadowOf(d).isCancelableOnTouchOutside()) {
            d.cancel();
        }
        return v;
    }

    /**
     * Taps the way the app would notice it. An item of a wheel view gets a touch; a view inside an
     * AdapterView fires the item listener; otherwise the nearest ancestor with a listener handles
     * it; the view itself is the last resort.
     */
    private static void click(View v, boolean longClick) {
        // A wheel (com.androidqa) takes taps on its items as touches, as on a device.
        if (!longClick && v.getParent() instanceof com.androidqa.IWheelView) {
            View wheel = (View) v.getParent();
            // The item's centre in the wheel's coordinates, corrected for its scroll. Example: an
            // item at top 200, height 40, in a wheel scrolled by 120 gives y = 200 + 20 - 120 =
            // 100.
            float x = v.getLeft() + v.getWidth() / 2f - wheel.getScrollX();
            float y = v.getTop() + v.getHeight() / 2f - wheel.getScrollY();
            long t = android.os.SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        // Walks from the view up to the root; at each level the AdapterView parent is tried before
        // the view's own listener.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            ViewParent p = c.getParent();
            if (p instanceof AdapterView) {
                AdapterView<?> av = (AdapterView<?>) p;
                // performItemClick returns false when no item click listener is set, so the walk
                // goes on to the click listeners.
                int pos = av.getPositionForView(c);
                if (longClick) {
                    // A long tap counts only when an item long-click listener is set; without one
                    // the walk continues.
                    if (av.getOnItemLongClickListener() != null) {
                        av.getOnItemLongClickListener().onItemLongClick(av, c, pos, av.getItemIdAtPosition(pos));
                        return;
                    }
                } else if (av.performItemClick(c, pos, av.getItemIdAtPosition(pos))) {
                    return;
                }
            }
            // Only views with a listener, or long-clickable views, are clicked, so the tap lands
            // on the nearest ancestor that handles it rather than on a plain container.
            if (longClick ? c.isLongClickable() && c.performLongClick() : c.hasOnClickListeners() && c.performClick()) {
                return;
            }
        }
        // The fallback when nothing on the path handled the tap.
        if (!(longClick ? v.performLongClick() : v.performClick())) {
            System.out.println("[host] nothing reacted to the " + (longClick ? "long tap" : "tap"));
        }
    }

    /**
     * Roots in drawing order: the activity window, then its showing dialog, then the newest popup
     * if it belongs to the same activity.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Activity a = top();
        if (a != null) {
            roots.add(a.getWindow().getDecorView());
        }
        Dialog d = topDialog();
        if (d != null) {
            roots.add(d.getWindow().getDecorView());
        }
        PopupWindow pw = shadowOf(aApp).getLatestPopupWindow();
        // A popup of an activity lower on the stack is left out.
        if (pw != null && pw.isShowing() && pw.getContentView() != null && activityOf(pw.getContentView().getContext()) == a) {
            roots.add(pw.getContentView());
        }
        return roots;
    }

    /** The newest dialog showing over the top activity (dialogs and popups of an activity below stay below it), or null. */
    private Dialog topDialog() {
        // Only the latest dialog is considered; it counts when it is showing, has a window and
        // belongs to the top activity.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.getWindow() != null && activityOf(d.getContext()) == top() ? d : null;
    }

    private static Activity activityOf(Context c) {
        // Unwraps ContextWrappers, such as a dialog's themed context, until an Activity or a plain
        // context is reached.
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private String idName(View v) {
        // A view without an id, or with id 0, has no name.
        if (v.getId() == View.NO_ID || v.getId() == 0) {
            return null;
        }
        try {
            // Ids that are not defined in resources, such as generated ones, throw and are treated
            // as having no name.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Prints each visible TextView (its text, else its hint) with its id name or "-", and the URL
     * of any WebView. It uses the same visibility rule as findIn, and the indent is passed on
     * unchanged, so the output stays flat.
     */
    public void dump(View v, String indent) {
        if (v == null || v.getVisibility() != View.VISIBLE || (v.getWidth() > 0 && !v.getGlobalVisibleRect(new android.graphics.Rect()))) {
            return;
        }
        if (v instanceof android.webkit.WebView) {
            // Robolectric shows no web content: the page it was given stands for it
            System.out.println(indent + (idName(v) != null ? idName(v) : "-") + ": (page) " + shadowOf((android.webkit.WebView) v).getLastLoadedUrl());
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (t != null && t.length() > 0) {
                // Line breaks become spaces so each view stays on one output line.
                System.out.println(indent + (idName(v) != null ? idName(v) : "-") + ": \"" + t.toString().replace('\n', ' ') + "\"");
            } else if (hint != null && hint.length() > 0) {
                System.out.println(indent + (idName(v) != null ? idName(v) : "-") + ": (hint) \"" + hint + "\"");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent);
            }
        }
    }

    /** Prints the foreground activity with its visible texts and writes a PNG of it. */
    public void show(String step) throws Exception {
        Activity a = top();
        System.out.println();
        System.out.println("== " + (a == null ? "(no activity)" : a.getClass().getName()) + " after \"" + step + "\"");
        if (a == null) {
            return;
        }
        // Because a is not null here, the first root is always the activity window; later roots
        // are printed after a separator line.
        List<View> roots = roots();
        for (View r : roots) {
            if (r != roots.get(0)) {
                // A root that is its own root view is a window's decor view; a popup's content
                // view sits inside a container, so it is labelled popup.
                System.out.println(" -- " + (r.getRootView() == r ? "dialog / popup" : "popup") + ":");
            }
            dump(r, "  ");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("  toast: \"" + toast + "\"");
        }
        View root = a.getWindow().getDecorView();
        // Nothing is drawn until the first layout has given the window a size.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            // Dialogs and popups are drawn over the activity at their screen positions, in root
            // order, so the PNG shows what is on top.
            for (View r : roots) {
                if (r != root && r.getWidth() > 0) {
                    int[] at = new int[2];
                    r.getLocationOnScreen(at);
                    Canvas c = new Canvas(b);
                    c.translate(at[0], at[1]);
                    r.draw(c);
                }
            }
            File dir = new File("target/screens");
            dir.mkdirs();
            // The file name comes from the counter and the step, with each run of other characters
            // turned into '_'. Example: "tap:Save" as the second shot writes 01-tap_Save.png.
            File f = new File(dir, String.format("%02d-%s.png", aShot++, step.replaceAll("[^A-Za-z0-9]+", "_")));
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screen: " + f.getPath());
        }
    }
}
