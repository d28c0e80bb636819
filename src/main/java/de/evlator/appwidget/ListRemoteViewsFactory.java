/*
 * Builds the rows of a widget's list. Each row is a fixed label from resources, rendered once into
 * a cached white text bitmap in the widget font. getViewAt picks the normal or the selected layout
 * depending on whether the current local time falls in that row's time window. onCreate fills the
 * item array before the framework calls getCount and getViewAt. Each row's click carries its
 * 1-based index in a fill-in extra.
 */
package de.evlator.appwidget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.evlator.gong.base.R;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Log;

import java.util.Calendar;

/**
 * Widget List Content Adapter
 * See {@link ListWidgetUpdateService}
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory{

    /**
     * Null until onCreate runs; getCount then reports 0 and getItem returns null.
     */
    WidgetItem[] aItems;
    private Context aContext;
    private int aAppWidgetId;

    public ListRemoteViewsFactory(Context context, Intent intent) {
        aContext = context;
        // Without a widget id extra this becomes INVALID_APPWIDGET_ID; the id is used here only in
        // log messages.
        aAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.d(this, "create ListRemoteViewsFactory for Widget with id: " + aAppWidgetId);
    }

    @Override
    public void onCreate() {
        Log.d(this, "onCreate(...) widgetId: " + aAppWidgetId);
        createItems();
    }

    private void createItems() {

        // array_btn_text must have at least this many entries, or the loop below throws
        // ArrayIndexOutOfBoundsException.
        final int LIST_ITEM_COUNT = aContext.getResources().getInteger(R.integer.appwidget_list_item_count);
        aItems = new WidgetItem[LIST_ITEM_COUNT];

        String[] textArr = aContext.getResources().getStringArray(R.array.array_btn_text);
        WidgetItem item = null;
        for (int idx = 0; idx < LIST_ITEM_COUNT; ++idx) {
            // The index is stored 1-based, so the first label gets paramIdx 1. That value is what
            // checkTimeForButton and the click extra see.
            item = new WidgetItem(textArr[idx], idx + 1);
            aItems[idx] = item;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(this, "onDestroy(...) widgetId: " + aAppWidgetId);
    }

    @Override
    public void onDataSetChanged() {
        //This is triggered when you call
        //AppWidgetManager.notifyAppWidgetViewDataChanged on the App Widget.
        Log.d(this, "onDataSetChanged(...) widgetId: " + aAppWidgetId);
    }

    @Override
    public int getCount() {
        return aItems != null ? aItems.length : 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        WidgetItem en = getItem(position);

        // Construct a remote views item based on the app widget item XML file,
        // selected layout when the item's time slot is current.
        RemoteViews rv = null;

        String pkName = aContext.getPackageName();
        if (!checkTimeForButton(en.paramIdx)) {
            rv = new RemoteViews(pkName, R.layout.widget_list_item);
        } else {
            //change view
            rv = new RemoteViews(pkName, R.layout.widget_list_item_selected);
        }

        // The label bitmap is drawn only on the first call for an item and reused for the life of
        // this factory.
        if (en.bitmap == null) {
            //draw and cache label bitmap
            final float dens = aContext.getResources().getDisplayMetrics().density;
            final TextPaint tp = new TextPaint(
                    TextPaint.ANTI_ALIAS_FLAG |
                            TextPaint.DEV_KERN_TEXT_FLAG |
                            TextPaint.SUBPIXEL_TEXT_FLAG |
                            TextPaint.LINEAR_TEXT_FLAG);
            tp.setTypeface(TypefaceCache.getAssetTypeface(aContext,
                    aContext.getString(R.string.appWidgetFont),
                    Typeface.NORMAL));
            tp.setTextSize(14 * dens);
            tp.setColor(0xFFFFFFFF);

            final Rect bounds = new Rect();
            tp.getTextBounds(en.text, 0, en.text.length(), bounds);
            // The bitmap is taller than the ink by bounds.bottom. Example: top -14 and bottom 4
            // give height 18 and a bitmap of 22; the baseline at 14 + 4 = 18 puts the ink at rows
            // 4 to 22, with a 4-pixel gap above.
            final Bitmap bmp = Bitmap.createBitmap(bounds.width(), bounds.height() + bounds.bottom, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bmp);
            // Shifting by -bounds.left moves the leftmost ink to x = 0, so the width of the ink
            // alone fits.
            canvas.drawText(en.text, -bounds.left, -bounds.top + bounds.bottom, tp);
            en.bitmap = bmp;
        }

        rv.setImageViewBitmap(R.id.widget_item_text, en.bitmap);

        Intent i = new Intent();
        Bundle extras = new Bundle();

        // setOnClickFillInIntent only carries extras: the framework merges them into the list's
        // click template, which tells the receiver which row was tapped.
        extras.putInt("evlator.klack.phone.extra_appwidget_onclick", en.paramIdx);
        i.putExtras(extras);
        // Set the fill-in intent used for item clicks
        rv.setOnClickFillInIntent(R.id.widget_item_text, i);

        // Return the remote views object.
        return rv;
    }

    /**
     * Both calendars start at the current date and time in the device's default zone, and only
     * hour, minute and second are replaced. At 21:00, NOW is not selected (inside 19:31–22:31),
     * PRIME is not (after 20:31), and LATE is. Any index other than the three constants is never
     * selected.
     */
    private boolean checkTimeForButton(int buttonTimeZone) {
        final long now = System.currentTimeMillis();
        boolean selected = false;

        Calendar utc_valid_end = Calendar.getInstance();
        Calendar utc_valid_start = Calendar.getInstance();
        if (buttonTimeZone == AppWidgetConfigurationActivity.EXTRA_APPWIDGET_TIME_NOW) {
            // outside 19:31 - 22:31
            utc_valid_start.set(Calendar.HOUR_OF_DAY, 19);
            utc_valid_start.set(Calendar.MINUTE, 31);
            utc_valid_start.set(Calendar.SECOND, 0);

            utc_valid_end.set(Calendar.HOUR_OF_DAY, 22);
            utc_valid_end.set(Calendar.MINUTE, 31);
            utc_valid_end.set(Calendar.SECOND, 0);
            // The selected state here is the inverse of the full evening window: now is before the
            // start or at or after the end.
            selected = (now < utc_valid_start.getTimeInMillis()) || (now >= utc_valid_end.getTimeInMillis());

        } else if (buttonTimeZone == AppWidgetConfigurationActivity.EXTRA_APPWIDGET_TIME_PRIME) {
            // 19:31 - 20:31
            utc_valid_end.set(Calendar.HOUR_OF_DAY, 20);
            utc_valid_end.set(Calendar.MINUTE, 31);
            utc_valid_end.set(Calendar.SECOND, 0);

            utc_valid_start.set(Calendar.HOUR_OF_DAY, 19);
            utc_valid_start.set(Calendar.MINUTE, 31);
            utc_valid_start.set(Calendar.SECOND, 0);
            // The start is inclusive and the end exclusive, so 20:31:00 already counts as LATE,
            // not PRIME.
            selected = (now >= utc_valid_start.getTimeInMillis() && now < utc_valid_end.getTimeInMillis());
        } else if (buttonTimeZone == AppWidgetConfigurationActivity.EXTRA_APPWIDGET_TIME_LATE) {
            // 20:31 - 22:31
            utc_valid_end.set(Calendar.HOUR_OF_DAY, 22);
            utc_valid_end.set(Calendar.MINUTE, 31);
            utc_valid_end.set(Calendar.SECOND, 0);

            utc_valid_start.set(Calendar.HOUR_OF_DAY, 20);
            utc_valid_start.set(Calendar.MINUTE, 31);
            utc_valid_start.set(Calendar.SECOND, 0);
            selected = (now >= utc_valid_start.getTimeInMillis() && (now < utc_valid_end.getTimeInMillis()));
        }
        return selected;
    }

    @Override
    public RemoteViews getLoadingView() {
        // No custom loading view
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // normal and selected item layouts
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions; hasStableIds returns false, so the framework does not rely on
        // them across data changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public WidgetItem getItem(int i) {
        // Returns null for a position at or beyond the array length.
        return aItems != null && aItems.length > i ? aItems[i] : null;
    }

    /**
     * Holds a label, its 1-based index and its lazily drawn bitmap.
     */
    private static class WidgetItem {
        Bitmap bitmap;
        String text;
        int paramIdx;

        WidgetItem(final String text, int idx) {
            this.text = text;
            this.paramIdx = idx;
        }
    }



}
