/*
 * A base class for detail screens that page through items in an AdapterView inside the main frame.
 * The intent holds the screen's state: the current item's id and start time, an optional list URL,
 * and cached ids and start times along with the URL they came from. onRefresh chooses the item
 * list (cached ids, one id or none) and creates or updates the adapter through
 * createDetailsAdapter. When only a URL is known, it downloads the list as JSON, caches it in the
 * intent and selects the current item. onShowText shows a "position / count" label that fades
 * after two seconds and sets the planner button, which onTVPlanerClicked uses to open
 * RememberSelectionActivity.
 */
package de.evlator.tvdigital.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.tvdigital.model.AbstractDetailsAdapter;
import de.evlator.ui.animation.AlphaAnimationUtils;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractDetailActivity extends AbstractPhoneKlackActivity {

    private static final int REQUEST_CODE_FIRST = 6;
    /**
     * The range holds a single request code, 6.
     */
    static final int REQUEST_CODE_LAST = REQUEST_CODE_FIRST;

    static String EXTRA_DETAILS_ID = "id";
    static String EXTRA_DETAILS_STARTTIME = "startTime";
    static String EXTRA_DETAILS_URL = "url";

    /**
     * The underscore keys cache the list loaded from EXTRA_DETAILS_URL; EXTRA_DETAILS_CACHE_URL
     * records which URL, so onRefresh drops the cache when the URL changes.
     */
    static String EXTRA_DETAILS_CACHE_URL = "_url";
    static String EXTRA_DETAILS_CACHE_IDS = "_ids";
    static String EXTRA_DETAILS_CACHE_STARTTIMES = "_startTimes";

    private Handler mHandler;
    private Runnable mHideText;
    /**
     * True while the list download is pending; it switches the label to loading text and blocks
     * onTVPlanerClicked.
     */
    private boolean mLoading;

    private long aId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the UI thread in onCreate, so mHideText runs there.
        mHandler = new Handler();
        mHideText = new Runnable() {
            @Override
            public void run() {
                final View view = findViewById(R.id.klack_page_text);
                AlphaAnimationUtils.fadeOut(view, new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the fade the label is set to GONE; onShowText makes it VISIBLE
                        // again and fades it in.
                        view.setVisibility(View.GONE);
                    }
                });
            }
        };
    }

    @SuppressWarnings("unused")
    public void onDetailPageSelected(AdapterView<?> adapterView, View view, int position, long id) {
        final Intent intent = getIntent();

        // Writing the id into the intent lets a later onRefresh reselect this item. onRefresh
        // calls this method with a null view and position 0, and both reach onTop as given.
        intent.putExtra(EXTRA_DETAILS_ID, aId = id);

        final Adapter adapter = adapterView.getAdapter();
        if (adapter instanceof AbstractDetailsAdapter) {
            ((AbstractDetailsAdapter) adapter).onTop(position, view);
        }

        // Passing mLoading keeps the loading text while the download runs.
        onShowText(mLoading);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        final AdapterView<Adapter> adapterView = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);
        final Intent intent = getIntent();

        // -1 marks a missing id or start time.
        final long id = intent.getLongExtra(EXTRA_DETAILS_ID, -1);
        final int startTime = intent.getIntExtra(EXTRA_DETAILS_STARTTIME, -1);
        long[] ids = intent.getLongArrayExtra(EXTRA_DETAILS_CACHE_IDS);

        // With no cached URL, the comparison is against null and fails, so the cache is cleared as
        // well.
        if (intent.hasExtra(EXTRA_DETAILS_URL) && !intent.getStringExtra(EXTRA_DETAILS_URL).equals(intent.getStringExtra(EXTRA_DETAILS_CACHE_URL))) {
            intent.removeExtra(EXTRA_DETAILS_CACHE_URL);
            intent.removeExtra(EXTRA_DETAILS_CACHE_IDS);
            intent.removeExtra(EXTRA_DETAILS_CACHE_STARTTIMES);
            ids = null;
        }
        if (!intent.hasExtra(EXTRA_DETAILS_CACHE_STARTTIMES) && (startTime != -1)) {
            // Without a cached list, the single start time is stored as a one-item array, e.g.
            // {1200}, so the planner button works for position 0.
            intent.putExtra(EXTRA_DETAILS_CACHE_STARTTIMES, new int[] {startTime});
        }

        if (adapterView != null) {
            AbstractDetailsAdapter adapter = (AbstractDetailsAdapter) adapterView.getAdapter();
            if (ids == null) {
                // Set before the download starts, so the onDetailPageSelected call at the end
                // shows the loading text.
                mLoading = intent.hasExtra(EXTRA_DETAILS_URL);
                if (adapter != null) {
                    if (id != -1) {
                        adapter.setItems(id);
                    }
                    else {
                        adapter.setItems();
                    }
                }
                else if (id != -1) {
                    adapter = createDetailsAdapter(id);
                    adapterView.setAdapter(adapter);
                }
                else {
                    adapter = createDetailsAdapter();
                    adapterView.setAdapter(adapter);
                }
            }
            else {
                if (adapter != null) {
                    adapter.setItems(ids);
                }
                else {
                    adapter = createDetailsAdapter(ids);
                    adapterView.setAdapter(adapter);
                }
            }

            if (ids != null) {
                // If the id is not in the cached list, the selection stays unchanged; without an
                // id the first item is selected.
                if (id != -1) {
                    for (int i = 0; i < ids.length; i++) {
                        if (ids[i] == id) {
                            if (adapterView.getSelectedItemPosition() != i) {
                                adapterView.setSelection(i);
                            }
                            break;
                        }
                    }
                }
                else {
                    adapterView.setSelection(0);
                }
                onShowText(false);
                adapter.notifyDataSetChanged();
            }
            else if ((ids == null) && intent.hasExtra(EXTRA_DETAILS_URL)) {
                onShowText(true);
                final String url = intent.getStringExtra(EXTRA_DETAILS_URL);
                // Adds format=json with '&' if the URL already has a query, e.g. "list?day=1"
                // becomes "list?day=1&format=json", and with '?' otherwise.
                HttpClient.execute(this, url + ((url.indexOf('?') != -1) ? "&" : "?") + "format=json", new HttpClientTask() {

                    private long[] mIds;
                    private int[] mStartTimes;
                    // Stays -1 when there is no current id; mIds stays null until parsing
                    // succeeds.
                    private int mPosition = -1;

                    @Override
                    public void onProcess(InputStream inputStream) throws IOException {
                        try {
                            // Expects a JSON array of objects, each with id and startTime.
                            final JSONArray content = new JSONArray(StreamUtil.getContent(inputStream));

                            long[] ids = new long[content.length()];
                            int[] startTimes = new int[content.length()];
                            for (int i = 0; i < ids.length; i++) {
                                final JSONObject obj = content.getJSONObject(i);
                                ids[i] = JSONUtils.toLong(obj, "id");
                                startTimes[i] = JSONUtils.toInt(obj, "startTime");
                            }

                            if (id != -1) {
                                // Linear search for the current id. If it is missing, both arrays
                                // grow by one, the id and its start time are written to index 0,
                                // and that index is selected, so the item being shown stays in the
                                // list.
                                for (mPosition = 0; (mPosition < ids.length) && (ids[mPosition] != id); mPosition++);
                                if (mPosition == ids.length) {
                                    mPosition = 0;
                                    ids = Helper.resizeFromRight(ids, ids.length + 1);
                                    ids[0] = id;
                                    startTimes = Helper.resizeFromRight(startTimes, startTimes.length + 1);
                                    startTimes[0] = startTime;
                                }
                            }

                            mIds = ids;
                            mStartTimes = startTimes;
                        } catch (JSONException e) {
                            // Malformed JSON is only logged; mIds stays null, so onFinish just
                            // updates the label.
                            Log.e(this, "", e);
                        }
                    }

                    @Override
                    public void onFinish() {
                        mLoading = false;
                        if (mIds != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Intent intent = getIntent();
                                    // Caching under the source URL lets the next onRefresh reuse
                                    // the list without downloading it again.
                                    intent.putExtra(EXTRA_DETAILS_CACHE_URL, url);
                                    intent.putExtra(EXTRA_DETAILS_CACHE_IDS, mIds);
                                    intent.putExtra(EXTRA_DETAILS_CACHE_STARTTIMES, mStartTimes);
                                    ((AbstractDetailsAdapter) adapterView.getAdapter()).setItems(mIds);
                                    if (mPosition != -1) {
                                        adapterView.setSelection(mPosition);
                                    }
                                    onShowText(false);
                                }
                            });
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onShowText(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(String title, String message) {
                        // Nothing is cached on failure, so the next onRefresh tries the download
                        // again.
                        mLoading = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onShowText(false);
                            }
                        });
                    }

                }, null, 0);
            }
            else {
                // With neither a cached list nor a URL, the label shows the count for the single
                // id or empty list.
                onShowText(false);
                adapter.notifyDataSetChanged();
            }

            if (id != -1) {
                // Stores the id and updates the label.
                onDetailPageSelected(adapterView, null, 0, id);
            }
        }
    }

    protected void onShowText(boolean loading) {
        final TextView text = (TextView) findViewById(R.id.klack_page_text);
        if (text != null) {
            final AdapterView<?> adapterView = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);
            if (loading) {
                text.setText("Liste wird geladen...");
            }
            else {
                // Shows the selected position counted from one, e.g. position 2 of 5 becomes "3 /
                // 5".
                text.setText((adapterView.getSelectedItemPosition() + 1) + " / " + adapterView.getCount());
            }

            if (text.getVisibility() != View.VISIBLE) {
                text.setVisibility(View.VISIBLE);
                AlphaAnimationUtils.fadeIn(text, null);
            }

            // Each call restarts the two-second hide timer; while loading, no hide is posted, so
            // the text stays visible.
            mHandler.removeCallbacks(mHideText);
            if (!loading) {
                mHandler.postDelayed(mHideText, 2000);
            }
        }

        final View view = findViewById(R.id.navigation_button_tvplaner);
        if (view != null) {
            // The button shows only after a list or start time is known and the list has items;
            // its selected state shows whether WatchItemManager already holds the item. INVISIBLE
            // keeps its layout space.
            if (!loading && getIntent().hasExtra(EXTRA_DETAILS_CACHE_STARTTIMES)) {
                final AdapterView<?> adapterView = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);
                if ((adapterView != null) && (adapterView.getCount() > 0)) {
                    view.setSelected(WatchItemManager.has(adapterView.getSelectedItemId()));
                    view.setVisibility(View.VISIBLE);
                }
                else {
                    view.setVisibility(View.INVISIBLE);
                }
            }
            else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onTVPlanerClicked(View v) {
        if (!mLoading) {
            final AdapterView<?> adapterView = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);
            if (adapterView != null) {
                final int position = adapterView.getSelectedItemPosition();
                if (position >= 0) {
                    final int[] startTimes = getIntent().getIntArrayExtra(EXTRA_DETAILS_CACHE_STARTTIMES);
                    // If only the single start time from onRefresh is stored, only position 0
                    // passes this check.
                    if ((startTimes != null) && (startTimes.length > position)) {
                        hideFloating();
                        startActivity(RememberSelectionActivity.createIntent(this, adapterView.getSelectedItemId(), startTimes[position]));
                    }
                }
            }
        }
    }

    /**
     * Called with no id, with one id, or with the cached id array.
     */
    protected abstract AbstractDetailsAdapter createDetailsAdapter(long... ids);

    protected long getDetailId() {
        // The id set by the last onDetailPageSelected call; 0 before the first one.
        return aId;
    }

}
