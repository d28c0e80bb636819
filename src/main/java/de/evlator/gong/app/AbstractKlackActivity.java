/*
 * Serves as the base for activities that show a klack view with a navigation bar. State travels
 * through the activity's Intent extras: a short message banner, a selected time and a channel
 * group id are written as extras and read back when the activity refreshes. The setShortMessage
 * overloads either store a message in an intent for a later onRefresh or show it at once in the
 * shortmessage TextView, which is hidden again after a delay. The class also keeps the selected
 * item in step across the new and old navigation bars, caches the subscription check between
 * refreshes, inflates view stubs on demand and delegates payment queries to the application
 * object.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.CrossDeviceCoupon;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentContext;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.NavigationBar;
import de.evlator.ui.IHookable;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.animation.TranslateAnimationUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;

public abstract class AbstractKlackActivity extends AbstractActivity {

    public static final String EXTRA_WIDGET_EXTERNAL = "widgetExternal";

    public static final String EXTRA_GENRE = "genre";
    public static final String EXTRA_TIME_IN_SECONDS = "time";

    protected static final String EXTRA_CHANNEL = "channel";
    protected static final String EXTRA_KEEP_STATE = "keepState";
    protected static final String EXTRA_TIME_HINT = "timeHint";

    protected static final String EXTRA_CHANNELGROUP = "channelgroup";
    protected static final String EXTRA_KLACKVIEW = "klackview";
    protected static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";

    /**
     * These three extras carry a short message to an activity. onRefresh shows the message for the
     * stored duration, or clears the banner when the clear flag is set, and removes the extras it
     * consumed.
     */
    public static final String EXTRA_SHORTTEXT_MESSAGE = "_smt"; //smt=shortMessageText
    public static final String EXTRA_SHORTTEXT_DURATION = "_smd"; //smd=shortMessageDuration
    public static final String EXTRA_SHORTTEXT_CLEAR = "_smc"; //smc=shortMessageClear
    /**
     * Durations are in milliseconds. SHORTTEXT_SHORT is the default, so intents leave out the
     * duration extra when it equals this value.
     */
    public static final long SHORTTEXT_SHORT = 2000L;
    public static final long SHORTTEXT_LONG = 5000L;
    public static final long SHORTTEXT_EXTRA_LONG = 10000L;

    private static final int REQUEST_CODE_FIRST = 0x0000;
    protected static final int REQUEST_CODE_LAST = 0x0000;
    protected static final int LAYOUT_KEEP = 0x0000;
    protected static final int LAYOUT_NONE = -1;

    /**
     * Both are created lazily and then reused, so a pending auto-clear of the banner can be
     * cancelled with removeCallbacks when a new message arrives.
     */
    private Handler mShortMessageHandler;
    private Runnable mShortMessageCallback;

    /**
     * Caches hasSubscription(). The cache is reset in onRefresh and onStop, so the application is
     * asked again after those points.
     */
    private boolean aHasSubscriptionDone;
    private boolean aHasSubscription;

    public abstract KlackViewEnum getCurrentKlackView();
    /**
     * Called by onNavigationItemClick with the KlackViewEnum tagged on the clicked item.
     */
    public abstract void onShowKlackView(KlackViewEnum klackView);

    protected @Nullable ChannelGroup getCurrentChannelGroup() {
        // The lookup falls back in order: the group with the id from the intent, then the
        // session's default group, then ALL_USER or ALL_MAIN depending on the session. Example:
        // with no extra the id is -1, the id lookup is skipped, and the result can fall through to
        // ALL_MAIN. An explicit id 0 that finds no group returns null instead.
        final short groupId = getIntent().getShortExtra(EXTRA_CHANNELGROUP, (short) -1);
        final AbstractSession session = getSession();
        ChannelGroup result = null;

        if (groupId != -1) result = session.getCurrentChannelGroup(groupId);
        if (result == null) result = session.getCurrentDefaultChannelGroup();
        if (result == null && groupId != 0) result = session.isCurrentUserChannelGroups() ?
                                                     ChannelGroup.ALL_USER :
                                                     ChannelGroup.ALL_MAIN;
        return result;
    }


    @Override
    protected void onRefresh() {
        super.onRefresh();

        // Cleared first, so hasSubscription queries the application again after this refresh.
        aHasSubscriptionDone = false; // reset subscription check

        Intent intent = getIntent();

        if (intent.hasExtra(EXTRA_SHORTTEXT_MESSAGE)) {
            setShortMessage(intent.getLongExtra(EXTRA_SHORTTEXT_DURATION, SHORTTEXT_SHORT), intent.getStringExtra(EXTRA_SHORTTEXT_MESSAGE));
            // The consumed extras are removed, so a later refresh with the same intent does not
            // show the message again.
            intent.removeExtra(EXTRA_SHORTTEXT_DURATION);
            intent.removeExtra(EXTRA_SHORTTEXT_MESSAGE);
        } else if (intent.getBooleanExtra(EXTRA_SHORTTEXT_CLEAR, false)) {
            intent.removeExtra(EXTRA_SHORTTEXT_CLEAR);
            clearShortMessage();
        }

        NavigationBar uiNavigationBar = ViewUtil.findViewByClass(findViewById(R.id.navigation), NavigationBar.class);

        // The old navigation bar, if present, is invalidated on every refresh.
        if (uiNavigationBar != null) uiNavigationBar.invalidate();
    }

    @CallSuper
    public void onNavigationItemClick(View view) {
        final Object tag = view.getTag(R.id.klackViewTag);

        if (tag instanceof KlackViewEnum) onShowKlackView((KlackViewEnum) tag);
        // The drawable state is refreshed even when the view carries no KlackViewEnum tag.
        view.refreshDrawableState();
    }

    /**
     * Neither super nor setIntent is called. getIntent() therefore keeps returning the earlier
     * intent, and the extras of the new one are not read here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    }

    protected boolean isNavigationItemSelected(final KlackViewEnum klackView) {
        // Every branch assigns the result. With a navigation_new view, only that view is searched.
        // Otherwise the old bar is searched and then its more-bar container; a null klackView or a
        // missing bar yields false.
        boolean result = true;
        View view = findViewById(R.id.navigation_new);

        if (view != null) {
            view = ViewUtil.findViewByTag(view, R.id.klackViewTag, klackView);
            result = view != null && view.isSelected();
        } else if (klackView != null) {
            final NavigationBar uiNavigationBar = ViewUtil.findViewByClass(findViewById(R.id.navigation), NavigationBar.class);

            if (uiNavigationBar != null) {
                view = ViewUtil.findViewByTag(uiNavigationBar, R.id.klackViewTag, klackView);
                if (view == null) view = ViewUtil.findViewByTag(uiNavigationBar.getMoreBarContainer(), R.id.klackViewTag, klackView);
                result = view != null && view.isSelected();
            } else result = false;
        } else result = false;
        return result;
    }

    /**
     * Updates both navigation layouts when they are present; clearOther first deselects every
     * tagged item.
     */
    protected void setNavigationItemSelected(final KlackViewEnum klackView, final boolean selected, final boolean clearOther) {
        View view = findViewById(R.id.navigation_new);

        if (view != null) {
            if (clearOther) {
                for (View item: ViewUtil.findViewsWithTagKey(view, R.id.klackViewTag)) {
                    item.setSelected(false);
                }
            }

            if (klackView != null) {
                view = ViewUtil.findViewByTag(view, R.id.klackViewTag, klackView);
                if (view != null) view.setSelected(selected);
            }
        }
        final NavigationBar uiNavigationBar = ViewUtil.findViewByClass(findViewById(R.id.navigation), NavigationBar.class);

        if (uiNavigationBar != null) {
            if (clearOther) {
                uiNavigationBar.clearSelection();
                // In the old bar, a deselect with clearOther ends right after clearing all items,
                // while the new bar above still had the matching item set.
                if (!selected) return;
            }

            if (klackView != null) {
                view = ViewUtil.findViewByTag(uiNavigationBar, R.id.klackViewTag, klackView);
                if (view == null) view = ViewUtil.findViewByTag(uiNavigationBar.getMoreBarContainer(), R.id.klackViewTag, klackView);
                if (view != null) view.setSelected(selected);
            }
        }
    }

    /**
     * Prepares an intent so that the target activity's onRefresh hides the banner. The message and
     * duration extras are dropped so they cannot show it again.
     */
    public static Intent clearShortMessage(final Intent intent) {
        intent.removeExtra(EXTRA_SHORTTEXT_MESSAGE);
        intent.removeExtra(EXTRA_SHORTTEXT_DURATION);
        intent.putExtra(EXTRA_SHORTTEXT_CLEAR, true);

        return intent;
    }

    public void clearShortMessage(final Context context) {
        // The context-taking instance and static overloads do nothing when the context is not an
        // AbstractKlackActivity.
        if (context instanceof AbstractKlackActivity) ((AbstractKlackActivity)context).clearShortMessage();
    }

    public void clearShortMessage() {
        // A negative duration with null text takes the hide path of setShortMessage(long, String).
        setShortMessage(-1L, null);
    }

    /**
     * Overloads that take an Intent only write extras for a later onRefresh; overloads without one
     * show the message now in the given or current activity. All of them end in the private static
     * setShortMessage(Intent, long, String) or the protected setShortMessage(long, String).
     */
    public Intent setShortMessage(final Intent intent, @StringRes final int text, final Object...params) {
        return setShortMessage(this, intent, text, params);
    }

    public void setShortMessage(final Context context, @StringRes final int text, final Object...params) {
        if (context instanceof AbstractKlackActivity) ((AbstractKlackActivity)context).setShortMessage(text, params);
    }

    public static Intent setShortMessage(final Context context, final Intent intent, @StringRes final int text, final Object...params) {
        return setShortMessage(context, intent, SHORTTEXT_SHORT, text, params);
    }

    public void setShortMessage(@StringRes final int text, final Object...params) {
        setShortMessage(SHORTTEXT_SHORT, text, params);
    }

    public static Intent setShortMessage(final Intent intent, final String text) {
        return setShortMessage(intent, SHORTTEXT_SHORT, text);
    }

    public static void setShortMessage(final Context context, final String text) {
        if (context instanceof AbstractKlackActivity) ((AbstractKlackActivity)context).setShortMessage(text);
    }

    public void setShortMessage(final String text) {
        setShortMessage(SHORTTEXT_SHORT, text);
    }

    @SuppressWarnings({"SameParameterValue", "UnusedReturnValue"})
    public Intent setShortMessage(final Intent intent, final long duration, @StringRes final int text, final Object...params) {
        return setShortMessage(this, intent, duration, text, params);
    }

    public static Intent setShortMessage(final Context context, final Intent intent, final long duration, @StringRes final int text, final Object...params) {
        // A null context leaves the intent unchanged, since the string resource cannot be resolved
        // without it.
        return context != null ? setShortMessage(intent, duration, context.getString(text, params)) : intent;
    }

    @SuppressWarnings("SameParameterValue")
    public static void setShortMessage(final Context context, final long duration, @StringRes final int text, final Object...params) {
        if (context instanceof AbstractKlackActivity) ((AbstractKlackActivity)context).setShortMessage(duration, text, params);
    }

    public void setShortMessage(final long duration, @StringRes final int text, final Object...params) {
        setShortMessage(duration, getString(text, params));
    }

    @SuppressWarnings("UnusedReturnValue")
    public static Intent setShortMessage(final Intent intent, final String text, final long duration) {
        return setShortMessage(intent, duration, text);
    }

    public static void setShortMessage(final Context context, final String text, final long duration) {
        if (context instanceof AbstractKlackActivity) ((AbstractKlackActivity)context).setShortMessage(duration, text);
    }

    public void setShortMessage(final String text, final long duration) {
        setShortMessage(duration, text);
    }

    private static Intent setShortMessage(final Intent intent, final long duration, final String text) {
        // A null intent is replaced by a new one. Example: "hi" with 2000 ms stores the trimmed
        // text and removes any duration extra; with 5000 ms the duration is stored too. Blank text
        // or a duration of 0 or less becomes clearShortMessage on that intent.
        final Intent arg = intent != null ? intent : new Intent();

        if (duration > 0 && text != null && text.trim().length() != 0) {
            arg.putExtra(EXTRA_SHORTTEXT_MESSAGE, text.trim());
            if (duration != SHORTTEXT_SHORT) {
                arg.putExtra(EXTRA_SHORTTEXT_DURATION, duration);
            } else arg.removeExtra(EXTRA_SHORTTEXT_DURATION);
            return arg;
        }
        return clearShortMessage(arg);
    }

    /**
     * May be called from any thread. Off the main thread, the call is reposted with runOnUiThread
     * and returns at once.
     */
    protected synchronized void setShortMessage(final long duration, final String text) {
        //see if we are in the right thread
        if (getMainLooper().getThread() != Thread.currentThread()) {
            //we are not in the right thread. retry in the right thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setShortMessage(duration, text);
                }
            });
        } else {
            //we are in the right thread. finally: PROCEED

            //if an old clean action is set, remove it from list before adding a new one
            if (mShortMessageHandler != null && mShortMessageCallback != null) mShortMessageHandler.removeCallbacks(mShortMessageCallback);

            //find the container
            final TextView textView = (TextView)findViewById(R.id.shortmessage);

            // Without a shortmessage TextView in the layout, the call has no effect apart from
            // cancelling a pending auto-clear.
            if (textView != null) {
                if (text != null && text.trim().length() != 0) {
                    //we have a non empty text: show it
                    if (mShortMessageHandler == null) mShortMessageHandler = new Handler(getMainLooper());
                    if (mShortMessageCallback == null) mShortMessageCallback = new Runnable() {
                        @Override
                        public void run() {
                            // The timed callback goes through clearShortMessage, which hides the
                            // banner with the outgoing animation.
                            clearShortMessage();
                        }
                    };

                    //stop old animation
                    textView.clearAnimation();

                    //set the new content
                    textView.setText(Html.fromHtml(text.trim()));

                    //was the old content visible, so we dont have to animate?
                    if (textView.getVisibility() == View.GONE) {
                        //the old content was invisible, so we have to animate
                        //so lets make the new content visible
                        textView.setVisibility(View.VISIBLE);

                        //we have to measure the view to get the height for animation calculation
                        textView.measure(View.MeasureSpec.makeMeasureSpec(((View)textView.getParent()).getWidth(), View.MeasureSpec.AT_MOST), 0);

                        //animate because the textview was invisible
                        TranslateAnimationUtils.moveInFromSouth(textView, textView.getMeasuredHeight(), 0, null);
                    }
                    // Layout is requested in both cases, so new text in an already visible banner
                    // resizes it without animating.
                    textView.requestLayout();

                    //add the clean action only if the duration isnt set to infinity
                    if (duration != Long.MAX_VALUE) mShortMessageHandler.postDelayed(mShortMessageCallback, duration);
                } else {
                    //the text is empty: we have to hide it. but animate only if needed
                    if (textView.getVisibility() == View.VISIBLE) {
                        //the textview is currently visible. so hide it and animate
                        TranslateAnimationUtils.moveOutToSouth(textView, 0, new AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Visibility and text are reset only when the outgoing animation
                                // ends. A banner that is not VISIBLE is left as it is.
                                textView.setVisibility(View.GONE);
                                textView.setText("");
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Subclasses adjust their layout in rearrange, which findViewByIdInflated also calls after
        // it inflates a stub.
        rearrange(newConfig);
    }

    protected void rearrange(final Configuration config) {
    }

    protected View findViewByIdInflated(final View parent, @IdRes final int id) {
        // A null parent searches the whole activity.
        View result = parent != null ? parent.findViewById(id) : findViewById(id);

        //if the result is a ViewStub, inflate it now
        if (result instanceof ViewStub) {
            final ViewGroup.LayoutParams tmp = result.getLayoutParams(); //save parent layout parameters

            // inflate replaces the stub in its parent and returns the new view, which is returned
            // in place of the stub.
            result = ((ViewStub)result).inflate();
            result.setLayoutParams(tmp); //we have to restore the parent layout parameters, because inflating was done based on the ViewStub's layout parameters

            //the layout has changed. so rearrange
            rearrange(getResources().getConfiguration());
        }
        return result;
    }

    protected final void refreshCrossDeviceToken(final PaymentContext.OnPurchaseFinishedListener callback) {
        ((AbstractApplication)getApplication()).refreshCrossDeviceToken(callback);
    }

    protected final @Nullable CrossDeviceCoupon getCrossDeviceCoupon() {
        // These helpers cast getApplication() to AbstractApplication, so the application class
        // must extend it.
        return ((AbstractApplication)getApplication()).getCrossDeviceCoupon();
    }

    protected final boolean hasSubscriptionSupport() {
        return ((AbstractApplication)getApplication()).hasSubscriptionSupport();
    }

    protected final boolean hasPaymentSubscriptionSupport() {
        return ((AbstractApplication)getApplication()).hasPaymentSubscriptionSupport();
    }

    protected final boolean hasCouponSubscriptionSupport() {
        return ((AbstractApplication)getApplication()).hasCouponSubscriptionSupport();
    }

    protected final boolean hasSubscription() {
        // Only the first call after onRefresh or onStop reaches the application; later calls
        // return the cached value.
        if (!aHasSubscriptionDone) {
            aHasSubscriptionDone = true;
            aHasSubscription = ((AbstractApplication)getApplication()).hasSubscription();
        }
        return aHasSubscription;
    }

    protected final boolean hasPaymentSubscription() {
        return ((AbstractApplication)getApplication()).hasPaymentSubscription();
    }

    protected final boolean hasOldPaymentSubscription() {
        return ((AbstractApplication)getApplication()).hasOldPaymentSubscription();
    }

    protected final boolean hasCouponSubscription() {
        return ((AbstractApplication)getApplication()).hasCouponSubscription();
    }

    /**
     * Default no-ops for subclasses to override.
     */
    public void hideFloating() {}
    public boolean isBrowserActivity() {
        return false;
    }

    public final Uri.Builder addSubscriptionHint(final Uri.Builder result) {
        // Subscribed users get ads=0 added to the URI; for others the builder comes back
        // unchanged.
        return hasSubscription() ? result.appendQueryParameter("ads", "0") : result;
    }

    /** @see #onTimeSelected(long, boolean) */
    public void onTimeSelected(final long time) {
        onTimeSelected(time, false);
    }

    public void onTimeSelected(final long time, final boolean force) {
        onTimeSelected(time, force, false);
    }

    public void onTimeSelected(final long time, final boolean force, final boolean isProgramGridTime) {
        // Milliseconds become whole seconds, rounded down to the minute. Example: 90,500 ms gives
        // 90 s, minus 30, so 60 s. For negative values % keeps the sign, so the result moves
        // toward zero.
        int seconds = (int)(time / 1000);

        seconds -= seconds % 60;
        getIntent().putExtra(EXTRA_TIME_IN_SECONDS, seconds);
        // The hint is stored as the ordinal of Time: User for times picked in the program grid,
        // OtherDateTime otherwise.
        getIntent().putExtra(EXTRA_TIME_HINT, (isProgramGridTime ? Time.User : Time.OtherDateTime).ordinal());

        // EXTRA_KEEP_STATE is set only for forced selections and removed otherwise, so an earlier
        // flag never carries over.
        if (force) getIntent().putExtra(EXTRA_KEEP_STATE, true);
        else getIntent().removeExtra(EXTRA_KEEP_STATE);

        // Any earlier used-time value is dropped before doRefresh, so the refresh runs with only
        // the new time extras.
        getIntent().removeExtra(EXTRA_TIME_IN_SECONDS_USED);
        doRefresh();
    }

    protected CharSequence formatDateTimeSelection(final int seconds, final Time timeHint) {
        return CalendarUtil.formatDayTimeSelection(this, seconds, timeHint);
    }

    protected final void moveChildren(@IdRes final int srcId, @IdRes final int dstId) {
        // An id of -1 means there is nothing to move. src must be a ViewGroup, and dst must be one
        // too unless both are IHookable.
        if (srcId != -1 && dstId != -1) {
            View src = findViewById(srcId);

            if (src != null && ((ViewGroup)src).getChildCount() > 0) {
                View dst = findViewById(dstId);

                if (dst != null) {
                    // When both are IHookable, the children move as one list through unhook and
                    // hook. Otherwise each pass takes index 0 from src, so dst receives the
                    // children in their original order.
                    if (src instanceof IHookable && dst instanceof IHookable) ((IHookable)dst).hook(((IHookable)src).unhook());
                    else for (int i = 0, j = ((ViewGroup)src).getChildCount(); i < j; i++) {
                        View child = ((ViewGroup)src).getChildAt(0);

                        ((ViewGroup)src).removeViewsInLayout(0, 1);
                        ((ViewGroup)dst).addView(child, child.getLayoutParams());
                    }
                    // dst takes over src's visibility and src is hidden, so only the destination
                    // shows the moved content.
                    dst.setVisibility(src.getVisibility());
                    src.setVisibility(View.GONE);
                    src.requestLayout();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The next hasSubscription call after the activity is stopped asks the application again.
        aHasSubscriptionDone = false; // reset subscription check
    }

}
