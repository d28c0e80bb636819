/*
 * Base screen for paging through broadcast details: setData links it to an optional
 * BroadcastDataNG and an id, and onRefresh turns the data's broadcast ids into pages of a details
 * adapter, keeping the chosen id selected. The activity is itself the data listener, so every
 * start, update, done or failure event triggers a refresh. A secondary title shows the position as
 * n / total once the list is complete or of type TYPE_REMEMBER. Data is strengthened on start and
 * weakened and removed from the factory queue on stop.
 */
package de.evlator.tvdigital.app;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.lorvanix.base.R;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.tvdigital.model.AbstractDetailsNGAdapter;
import de.evlator.ui.ViewPager;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

public abstract class AbstractDetailNGActivity extends AbstractPhoneKlackActivity implements IBroadcastDataNGListener {

    /**
     * Intent extra key; onDetailPageSelected writes the selected id under it.
     */
    static String EXTRA_DETAILS_ID = "id";

    private static final int REQUEST_CODE_FIRST = 0;

    static final int REQUEST_CODE_LAST = REQUEST_CODE_FIRST;

    /**
     * Selected broadcast id, -1 when none is set.
     */
    protected long aId = -1;

    protected BroadcastDataNG aData;

    /**
     * True while the linked data still has ids to push into the adapter; set by setData and
     * cleared in onRefresh once loading ends.
     */
    private boolean aDataNew;

    private boolean aUseData = true;

    protected AbstractDetailsNGAdapter aAdapter;

    public void onDetailPageSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Position -1 or id Long.MIN_VALUE mean no real page is selected; the title is still
        // updated below.
        if ((position != -1) && (id != Long.MIN_VALUE)) {
            // set the identifier
            getIntent().putExtra(EXTRA_DETAILS_ID, aId = id);
            // send all other pages to back
            final Adapter adapter = parent.getAdapter();
            if (adapter instanceof AbstractDetailsNGAdapter) {
                final int itemCount = parent.getChildCount();
                for (int i = 0; i < itemCount; i++) {
                    final View item = parent.getChildAt(i);
                    if ((item != null) && (item != view)) {
                        ((AbstractDetailsNGAdapter) adapter).toBack(item);
                    }
                }
                // bring the selected page to top
                ((AbstractDetailsNGAdapter) adapter).onTop(position, view);
            }
        }
        bumpPosition(parent);
    }

    protected void bumpPosition(final AdapterView<?> parent) {
        final long id = parent.getSelectedItemId();
        // The count is shown only when it is final; while rows are still loading the secondary
        // title is cleared.
        if ((aData == null) || (aData.rowCount == aData.done) || (aData.type == BroadcastDataNG.TYPE_REMEMBER)) {
            if (id != Long.MIN_VALUE) {
                setSecondaryTitle((parent.getSelectedItemPosition() + 1) + " / " + parent.getCount());
            }
        } else {
            setSecondaryTitle(null);
        }
    }

    protected void setData(final long id, BroadcastDataNG data) {
        // With aUseData false the data is dropped, so onRefresh builds a single page for aId and
        // turns swiping off.
        if (!aUseData) {
            data = null;
        }
        // Listener moves from the old set to the new one only on a change, so repeated calls with
        // the same values do nothing.
        if ((aData != data) || (aId != id)) { // check if we need to do something
            if (aData != null) {
                aData.removeListener(this);
            }
            aId = id;
            if ((aData = data) != null) {
                aData.addListener(this);
                aDataNew = true;
            } else {
                aDataNew = false;
            }
        }
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();
        onRefreshData();

        final View mainframe = this.findViewById(R.id.mainframe);
        View content = ViewUtil.findViewByClass(mainframe, AdapterView.class);

        if (content instanceof ViewPager) {
            ((ViewPager) content).setSwipeEnabled(aUseData);
        }

        // TYPE_REMEMBER data is never enqueued for loading here.
        if ((aData != null) && (aData.type != BroadcastDataNG.TYPE_REMEMBER)) {
            BroadcastFactoryNG.enqueue(aData);
        }

        if (content != null) {
            if (aData != null && aDataNew) {
                long[] ids = aData.getBroadcastIds();
                int selected = -1;
                if (aId != -1) {
                    int i = 0;
                    for (i = 0; i < ids.length; i++) {
                        if (ids[i] == aId) {
                            selected = i;
                            break;
                        }
                    }
                    // The loop ran to the end without finding aId. aId is prepended and selected.
                    if (i == ids.length) {
                        // current id is not part of the data, put it in front
                        ids = Helper.resizeFromRight(ids, ids.length + 1);
                        ids[0] = aId;
                        selected = 0;
                    }
                }

                // An existing adapter gets the new id list; a first refresh creates it and sets
                // the selection only for a valid index.
                if (aAdapter != null) {
                    aAdapter.setItems(ids);
                    ((AdapterView<?>) content).setSelection(selected);
                } else {
                    aAdapter = createDetailsAdapter(ids);
                    ((AdapterView) content).setAdapter(aAdapter);
                    if ((selected >= 0) && (ids.length > selected)) {
                        ((AdapterView<?>) content).setSelection(selected);
                    }
                }
                // Further refreshes leave the adapter alone once the list is complete.
                if ((aData.rowCount == aData.done) || (aData.type == BroadcastDataNG.TYPE_REMEMBER)) {
                    aDataNew = false;
                }
            } else if ((aId != -1) && (aAdapter == null)) {
                aAdapter = createDetailsAdapter(aId);
                ((AdapterView) content).setAdapter(aAdapter);
            }

            bumpPosition((AdapterView<?>) content);
        }
    }

    protected abstract void onRefreshData();

    protected abstract AbstractDetailsNGAdapter createDetailsAdapter(long... id);

    //
    // IBroadcastDataNGListener
    //

    @Override
    public void onBroadcastDataStart(final BroadcastDataNG data) {
        // Any data event re-runs the full refresh.
        doRefresh();
    }

    @Override
    public void onBroadcastDataUpdate(final BroadcastDataNG data) {
        doRefresh();
    }

    @Override
    public void onBroadcastDataDone(final BroadcastDataNG data) {
        doRefresh();
    }

    @Override
    public void onBroadcastDataFailed(final BroadcastDataNG data, final String message, final int errorCode) {
        doRefresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (aData != null) {
            aData.strengthen();
        }
    }
    
    @Override
    protected void onStop() {
        if (aData != null) {
            // Taken out of the factory queue and weakened while stopped; onStart strengthens it
            // again.
            BroadcastFactoryNG.remove(aData);
            aData.weaken();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        if (aAdapter != null) {
            // Refreshes the pages each time the screen resumes.
            aAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }
}
