/*
 * Shows a broadcast's image gallery in a pager and loads the image list from the server on the
 * first refresh. The downloaded URLs and the current page are cached as extras on the activity's
 * own intent. Once GalleryLoadTask stores the URLs and triggers another refresh, that refresh and
 * every later one feed the pager from the intent instead of fetching again. Images go through a
 * temporary directory that lives from onCreate until onDestroy deletes it.
 */
package de.evlator.tvdigital.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.io.FileManager;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.tvdigital.model.GalleryAdapter;
import de.evlator.ui.ViewPager;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends AbstractPhoneKlackActivity {

  private static final String EXTRA_GALLERY_ID = "id";
  private static final String EXTRA_GALLERY_CACHE_URLS = "_urls";
  private static final String EXTRA_GALLERY_CACHE_POSITION = "_position";

  /**
   * Temporary directory handed to the GalleryAdapter in onCreate; it is deleted and set to null in
   * onDestroy.
   */
  private File mTmp;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mTmp = FileManager.getInstance().createTempDirectory();
    setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_details, 0, 0, 0, R.layout.mainframe_gallery);
    setPrimaryTitle("Bilder");
    setNavigationItemSelected(getCurrentKlackView(), true, true);

    final ViewPager<Adapter> pager = ViewUtil.findViewByClass(getOnScreen(R.layout.mainframe_gallery), ViewPager.class);
    pager.setAdapter(new GalleryAdapter(mTmp));
  }

  @Override
  public void onRefresh() {
    super.onRefresh();
    final Intent intent = getIntent();

    final String[] urls = intent.getStringArrayExtra(EXTRA_GALLERY_CACHE_URLS);
    if (urls != null) {
      final ViewPager<?> pager = ViewUtil.findViewByClass(getOnScreen(R.layout.mainframe_gallery), ViewPager.class);
      if (pager != null) {
        final GalleryAdapter adapter = (GalleryAdapter) pager.getAdapter();
        adapter.setUrls(urls);
        // Restores the page saved by onImagePageSelected, or the first page if none was saved.
        pager.setSelection(intent.getIntExtra(EXTRA_GALLERY_CACHE_POSITION, 0));
        onShowText(false);
      }
    }

    else {
      onShowText(true);
      setShortMessage("Bilderliste wird geladen");
      // The request uses the session's data request URL unless it is empty, and otherwise falls
      // back to the formatted resource default. It sends the broadcast id as a JSON "data"
      // parameter: id 42 gives {"broadcastId":42}, and a missing "id" extra sends -1.
      HttpClient.execute(this, HttpClient.formatUrl(Helper.selectNotEmpty(getSession().getDataRequestUrl(), getString(de.lorvanix.base.R.string.user_agent_url_format, "")), getString(de.lorvanix.base.R.string.user_agent_uri_broadcastimages), Helper.toMap("data", "{\"broadcastId\":" + intent.getLongExtra(EXTRA_GALLERY_ID, -1) + "}"), getSession().getDataRequestUrlQS()), new GalleryLoadTask(), null, 0);
    }
  }

  @Override
  protected void onDestroy() {
    if (mTmp != null) {
      FileManager.deleteRecursive(mTmp);
      mTmp = null;
    }
    super.onDestroy();
  }

  @SuppressWarnings("UnusedParameters")
  public void onImagePageSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
    // Saving the position in the intent lets the next refresh put the pager back on this page.
    getIntent().putExtra(EXTRA_GALLERY_CACHE_POSITION, position);
    onShowText(false);
  }

  protected void onShowText(final boolean loading) {
    if (loading) {
      setSecondaryTitle(R.string.navigation_filter_broadcast_images_loading);
    } else {
      final AdapterView<Adapter> adapterView = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);
      if (adapterView != null) {
        // The counter is one-based: with the first of five images selected, it gets "1" and "5".
        setSecondaryTitle(getString(R.string.navigation_filter_broadcast_images, String.valueOf(adapterView.getSelectedItemPosition() + 1), String.valueOf(adapterView.getCount())));
      }
    }
  }

  private class GalleryLoadTask extends HttpClientTask {

    private String[] mUrls;

    @Override
    public void onProcess(final InputStream content) throws IOException {
      try {
        final JSONObject obj = new JSONObject(StreamUtil.getContent(content));

        // org.json's getString and getJSONArray throw on a missing key. That ends in the catch
        // below and surfaces as an IOException.
        final String path = obj.getString("path");
        if (path != null) {
          final JSONArray array = obj.getJSONArray("images");
          if (array != null) {
            final String[] urls = new String[array.length()];

            for (int i = 0; i < urls.length; i++) {
              final String url = array.getString(i);
              if (url != null) {
                // Each URL is the "path" value with the array entry appended. A null entry stops
                // parsing and leaves mUrls null, which onFinish reports as a failure.
                urls[i] = path + url;
              } else {
                return;
              }
            }

            mUrls = urls;
          }
        }
      } catch (final JSONException e) {
        Log.e(this, e);
        throw new IOException();
      }
    }

    @Override
    public void onFailure(final String title, String message) {
      runOnUiThread(new Runnable() {

        @Override
        public void run() {
          setShortMessage("Es ist ein Fehler beim Laden der Bilderliste aufgetreten.");
        }

      });
    }

    @Override
    public void onFinish() {
      // On success the URLs are stored in the intent and the screen refreshes, which takes the
      // cached branch of onRefresh. A failed request or missing URLs shows the error message
      // instead.
      if (!getState().isFailure() && mUrls != null) {
        final Intent intent = getIntent();
        intent.putExtra(EXTRA_GALLERY_CACHE_URLS, mUrls);
        AbstractKlackActivity.clearShortMessage(intent);
        doRefresh();
      } else {
        onFailure(null, null);
      }
    }

  }

  /**
   * Starts the gallery for the broadcast with the given id, which onRefresh sends in its
   * image-list request.
   */
  public static void startActivity(final Context context, final long id) {
    final Intent intent = createIntent(context, GalleryActivity.class);
    intent.putExtra(EXTRA_GALLERY_ID, id);
    context.startActivity(intent);
  }

}
