/*
 * Feeds a gallery view with the images of one broadcast. update() records the broadcast's id,
 * channel and detail image, and when the broadcast's flags call for a gallery it starts a
 * GalleryTask that fetches a JSON list of image paths. The task's result is applied on the main
 * thread, and only while it is still the adapter's current task, so a response for an earlier
 * broadcast is dropped. Each row's ViewHolder keeps one image target for the page image and one
 * for a channel-logo background, and revokes whichever no longer matches what the row should show.
 */
package de.evlator.tvdigital.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.view.ViewCompat;

import de.lorvanix.base.ui.ModifiedScaleFitDrawable;
import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.httpx.HttpClientTask;
import de.evlator.io.StreamUtil;
import de.evlator.ui.OnViewRecycledAdapterExpansion;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailGalleryAdapter extends BaseAdapter implements OnViewRecycledAdapterExpansion {
	/**
	 * Long.MIN_VALUE stands for "no broadcast"; update() sets it for null input, and it also keeps
	 * update() from starting a gallery request.
	 */
	private long aBroadcastId = Long.MIN_VALUE;
	private int aChannelId = 0;
	private String aDetailImageUrl;
	/**
	 * Null means the gallery list is not known yet. An empty array means only the detail image is
	 * shown.
	 */
	private String[] aUrls;
	private boolean aAdjustViewBounds = true;
	private ScaleFitImageView.IOnImageAnimationListener aImageAnimationListener;
	private GalleryTask aTask;

	@Override
	public int getCount() {
		// Without gallery URLs one page is still shown if a channel or a detail image exists. For
		// example, aUrls empty and channel 5 gives a count of 1; a null aUrls counts the same way.
		return (aUrls == null || aUrls.length == 0) ? (aChannelId != 0 || aDetailImageUrl != null ? 1 : 0) : aUrls.length;
	}

	@Override
	public long getItemId(int aPosition) {
		return aPosition;
	}

	@Override
	public String getItem(int aPosition) {
		// While aUrls is null the single page gets a null URL, so it shows only the channel
		// background. The detail image is used only once aUrls is the empty array.
		return aUrls == null ? null : (aUrls.length == 0 ? aDetailImageUrl : aUrls[aPosition]);
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		final ViewHolder holder;

		if (aConvertView == null) {
			holder = new ViewHolder(aConvertView = LayoutInflater.from(aParent.getContext()).inflate(R.layout.pageview_image, aParent, false));
			aConvertView.setTag(holder);
		} else {
			holder = (ViewHolder)aConvertView.getTag();
		}

		holder.update(aChannelId, getItem(aPosition), aAdjustViewBounds, aImageAnimationListener);

		return aConvertView;
	}

	/**
	 * Passing channel 0 and a null URL revokes both targets, so a recycled view stops receiving
	 * bitmaps for its old page.
	 */
	@Override
	public void onViewRecycled(View aRecycledView) {
		((ViewHolder)aRecycledView.getTag()).update(0, null, aAdjustViewBounds, null);
	}

	public void setAdjustViewBounds(boolean aAdjustViewBounds) {
		if (this.aAdjustViewBounds != aAdjustViewBounds) {
			this.aAdjustViewBounds = aAdjustViewBounds;

			if (!isEmpty()) notifyDataSetChanged();
		}
	}

	public void setOnImageAnimationListener(ScaleFitImageView.IOnImageAnimationListener aImageAnimationListener) {
		if (this.aImageAnimationListener != aImageAnimationListener) {
			this.aImageAnimationListener = aImageAnimationListener;

			if (!isEmpty()) notifyDataSetChanged();
		}
	}

	public void update(Context aContext, final BroadcastNG aBroadcast, boolean aLoadGallery) {
		final long broadcastId = aBroadcast == null ? Long.MIN_VALUE : aBroadcast.id;
		boolean changed = false;

		// Only a different broadcast cancels the running fetch and forgets the old URLs. Repeated
		// calls with the same broadcast leave the fetch in flight.
		if (aBroadcastId != broadcastId) {
			aBroadcastId = broadcastId;
			changed = true;

			if (aTask != null) {
				aTask.cancel();

				aTask = null;
			}

			aUrls = null;
		}

		final boolean hasGallery = aBroadcast != null && ((aBroadcast.flags & 0x10000) != 0);
		final boolean hasAdditionalImages = aBroadcast != null && ((aBroadcast.flags & 0x400000) != 0);
		// without either flag only the detail image is shown, no gallery is fetched
		final boolean skipGallery = !hasGallery && !hasAdditionalImages;

		// Set only while the URLs are unknown, so a list fetched earlier for this broadcast is not
		// replaced by an empty one.
		if (skipGallery && aUrls == null) {
			aUrls = Helper.EMPTY_STRING_ARRAY;
			changed = true;
		}

		final String imageDetailUrl = aBroadcast == null ? null : aBroadcast.imageDetail;

		if (!TextUtils.equals(aDetailImageUrl, imageDetailUrl)) {
			aDetailImageUrl = imageDetailUrl;

			// A new detail URL only changes the display while it is the shown image, which is the
			// empty-array case.
			if (aUrls != null && aUrls.length == 0) {
				changed = true;
			}
		}

		final int channelId = aBroadcast == null ? 0 : aBroadcast.channelId;

		if (aChannelId != channelId) {
			aChannelId = channelId;
			changed = true;
		}

		// Fetches only when no task is running, the URLs are still unknown and a broadcast is set;
		// aLoadGallery lets the caller hold the request back. For broadcast 42 the data parameter
		// becomes {"broadcastId":42}.
		if (aTask == null && aUrls == null && aBroadcastId != Long.MIN_VALUE && aLoadGallery) {
			String aDataRequestUrl = Helper.selectNotEmpty(AbstractSession.getInstance().getDataRequestUrl(), aContext.getString(de.lorvanix.base.R.string.user_agent_url_format, ""));
			final String urlGallery = aContext.getString(de.lorvanix.base.R.string.user_agent_uri_broadcastimages);
			Map<String, String> parameters = Helper.toMap("data", "{\"broadcastId\":" + broadcastId + "}");
			aTask = new GalleryTask(Helper.formatUrl(aDataRequestUrl, urlGallery, parameters, AbstractSession.getInstance().getDataRequestUrlQS()));
			aTask.execute(3);
		}

		if (changed) {
			notifyDataSetChanged();
		}
	}

	/**
	 * onProcess parses the response into aFetchedUrls, and both onFinish and onFailure end in
	 * run(). A failed request therefore delivers the initial empty array, which falls back to the
	 * detail image.
	 */
	private class GalleryTask extends HttpClientTask implements Runnable {
		private final String taskUrl;

		private String[] aFetchedUrls = Helper.EMPTY_STRING_ARRAY;

		GalleryTask(String aTaskUrl) {
			taskUrl = aTaskUrl;
		}

		@Override
		public URL getUrl() throws MalformedURLException {
			return new URL(taskUrl);
		}

		@Override
		public void onProcess(InputStream aResponse) throws IOException {
			try {
				final JSONObject json = new JSONObject(StreamUtil.getContent(aResponse));
				final String path = json.getString("path");

				if (path != null) {
					final JSONArray images = json.getJSONArray("images");

					if (images != null) {
						final int length = images.length();
						final String[] urls = new String[length];
						int count = 0;
						for (int i = 0; i < length; ++i) {
							final String image = JSONUtils.optString(images, i);
							if (image != null) {
								// Each entry is prefixed with path, and null entries are skipped,
								// so count can end below length. For example, path "/img/" with
								// ["a.jpg", null, "a.jpg"] gives ["/img/a.jpg"] after the
								// duplicate pass.
								urls[count++] = (path + image).intern();
							}
						}

						// remove duplicate urls
						for (int i = 0; i < count; ++i) {
							for (int j = i + 1; j < count; ++j) {
								if (TextUtils.equals(urls[i], urls[j])) {
									// Shifts the tail left over the duplicate. The --j then
									// re-checks the element that moved into slot j. For [x, y, x],
									// i=0 and j=2 match, the copy length is 0, and count drops to
									// 2.
									System.arraycopy(urls, j + 1, urls, j, count - j - 1);

									--count;
									--j;
								}
							}
						}

						aFetchedUrls = Helper.resize(urls, count);
					}
				}
			} catch (JSONException e) {
				Log.e(this, e);

				// Parse errors leave as the IOException that onProcess declares.
				throw new IOException();
			}
		}

		@Override
		protected void onFailure(int aMode, int aCode, Throwable aError) {
			run();
		}

		@Override
		public void onFinish() {
			run();
		}

		@Override
		public void run() {
			// Callbacks from a cancelled or replaced task are ignored. Off the main thread it
			// posts itself, so the adapter's fields and notifyDataSetChanged are touched only on
			// the main thread.
			if (aTask == this) {
				if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
					new Handler(Looper.getMainLooper()).post(this);
				} else {
					// Once aUrls is non-null, update() will not start another fetch for this
					// broadcast.
					aTask = null;

					if (!Arrays.equals(aFetchedUrls, aUrls)) {
						aUrls = aFetchedUrls;

						notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static class ViewHolder {
		private final View itemView;
		private final ScaleFitImageView imageView;
		private ImageTarget imageTarget;
		private ChannelImageTarget channelTarget;

		ViewHolder(View aItemView) {
			itemView = aItemView;
			imageView = ViewUtil.findViewByClass(aItemView, ScaleFitImageView.class);
		}

		void update(int aChannelId, String aImageUrl, boolean aAdjustViewBounds, ScaleFitImageView.IOnImageAnimationListener aImageAnimationListener) {
			// Phones in landscape drop the channel background and use plain black.
			if (!AbstractApplication.isTabletApp(itemView.getContext()) && itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (channelTarget != null) {
					channelTarget.revoke();
					channelTarget = null;
				}

				itemView.setBackgroundColor(Color.BLACK);
			}
			else {
				// The channel target is kept only while equals reports a match for this channel;
				// otherwise it is revoked and, for a non-zero channel, rebuilt.
				if (channelTarget != null && !channelTarget.equals(null, aChannelId)) {
					channelTarget.revoke();
					channelTarget = null;
				}

				if (channelTarget == null && aChannelId != 0) {
					channelTarget = new ChannelImageTarget(this, aChannelId);
				}

				if (channelTarget != null) {
					channelTarget.trigger();
				}
			}

			if (imageView != null) {
				imageView.setAdjustViewBounds(aAdjustViewBounds);

				// The same keep-or-replace rule applies to the page image, keyed by URL. A null
				// URL leaves the holder with no image target.
				if (imageTarget != null && !imageTarget.equals(aImageUrl, 0)) {
					imageTarget.revoke();
					imageTarget = null;
				}

				if (imageTarget == null && aImageUrl != null) {
					imageTarget = new ImageTarget(this, aImageUrl);
				}

				if (imageTarget != null) {
					imageTarget.trigger();
				}

				// Fade-in is enabled only when a listener is supplied.
				if (aImageAnimationListener != null) {
					imageView.setAnimationFadeIn(true);
					imageView.setAnimationListener(aImageAnimationListener);
				} else {
					imageView.setAnimationFadeIn(false);
					imageView.setAnimationListener(null);
				}
			}
		}
	}

	private static class ImageTarget extends AbstractImageTarget {
		private ViewHolder holder;

		ImageTarget(ViewHolder aHolder, String aImageUrl) {
			super(aHolder.itemView.getContext(), aImageUrl, null, 0, 2, null);

			holder = aHolder;
		}

		@Override
		protected void onImageBitmap(Bitmap aImage, boolean aIsLoad) {
			// A bitmap that arrives after the holder switched targets revokes itself instead of
			// painting a stale image.
			if (holder.imageTarget != this) {
				revoke();
			} else {
				holder.imageView.setImageBitmap(aImage);
			}
		}

		@Override
		protected void onRevokeBitmap() {
			// Clears the image only while still current, so revoking an old target cannot blank
			// its replacement.
			if (holder.imageTarget == this) {
				holder.imageView.setImageDrawable(null);
			}
		}
	}

	private static class ChannelImageTarget extends AbstractImageTarget {
		private final ViewHolder holder;

		ChannelImageTarget(ViewHolder aHolder, int aChannelId) {
			super(aHolder.itemView.getContext(), null, null, aChannelId, 2, null);

			holder = aHolder;
		}

		@Override
		protected void onChannelBitmap(Bitmap aImage, boolean aIsLoad) {
			if (holder.channelTarget != this) {
				revoke();
			} else {
				final Resources resources = holder.itemView.getResources();
				final BitmapDrawable drawable = new BitmapDrawable(resources, aImage);
				// The last argument is 133.33 dp converted to pixels with rounding. For example,
				// density 3.0 gives 400.
				final ModifiedScaleFitDrawable background = new ModifiedScaleFitDrawable(null, drawable, Gravity.CENTER, false, 0, 0, false, (int)(resources.getDisplayMetrics().density * 133.33f + 0.5f));

				holder.itemView.setBackground(background);
			}
		}

		@Override
		protected void onRevokeBitmap() {
			if (holder.channelTarget != this) {
				return;
			} else if (AbstractApplication.isTabletApp(holder.itemView.getContext()) || holder.itemView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				ViewCompat.setBackground(holder.itemView, null);
			}
			else {
				holder.itemView.setBackgroundColor(Color.BLACK);
			}
		}
	}
}
