/*
 * Shows a list of image URLs as pages and caches each image as a file in a temp directory named
 * after the URL's last path segment. A bind decodes that file if it exists; otherwise it downloads
 * it first and posts the decoded bitmap back to the view. Each view's tag holds the URL it is
 * bound to. Posted results are applied only while the tag still matches, so a recycled view never
 * shows another page's image. The optional background channel drawable sits behind the image, and
 * the Container clears bitmap and tag on detach.
 */
package de.evlator.tvdigital.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.Channel;
import de.evlator.io.FileManager;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GalleryAdapter extends BaseAdapter {

	/**
	 * Starts empty so getCount is 0 before setUrls is called.
	 */
	private String[] mUrls = Helper.EMPTY_STRING_ARRAY;
	private File mTmp;
	private boolean mAdjustViewBounds = false;
	private Channel aChannelBG;
	private ScaleFitImageView.IOnImageAnimationListener aImageAnimationListener;

	public GalleryAdapter(File tmp) {
		mTmp = tmp;
	}

	public void setBackgroundChannel(Channel channelBG) {
		// Compares by identity; only a different Channel object triggers a refresh.
		if (aChannelBG != channelBG) {
			aChannelBG = channelBG;
			notifyDataSetChanged();
		}
	}

	public void setUrls(String... urls) {
		mUrls = urls;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUrls.length;
	}

	@Override
	public String getItem(int position) {
		return mUrls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View inView, ViewGroup parent) {
		final View view;
		final ScaleFitImageView viewImage;
		// Inflating into a Container gives each page the detach cleanup below; recycling on the
		// image view is switched on only once, at creation.
		if (inView == null) {
			view = View.inflate(parent.getContext(), R.layout.pageview_image, new Container(parent.getContext()));
			viewImage = (ScaleFitImageView) view.findViewById(R.id.item_vg);
			if (viewImage!=null)
				viewImage.setRecycleEnabled(true);
		}
		else {
			view = inView;
			viewImage = (ScaleFitImageView) view.findViewById(R.id.item_vg);
		}
		
		// Reapplied on every bind because a recycled view keeps the settings of its previous page.
		viewImage.setAdjustViewBounds(mAdjustViewBounds);
		if (aImageAnimationListener != null) {
			viewImage.setAnimationFadeIn(true);
			viewImage.setAnimationListener(aImageAnimationListener);
		} else {
			viewImage.setAnimationFadeIn(false);
			viewImage.setAnimationListener(null);
		}
		// Uses the same monitor as the posted success and failure runnables, so the tag check and
		// the bitmap update do not interleave with this bind.
		synchronized (view) {
			Drawable drawable = null;
			// The background is taken only from an existing cache, so binding never starts a fetch
			// for it.
			if (aChannelBG != null && aChannelBG.hasImageCache(view.getContext(), 2)) {
				drawable = aChannelBG.getDrawable(view.getContext(), null, 2, false);
			}

			ViewGroup vg = (ViewGroup) view.findViewById(R.id.pageview_image);
			final View bgContainer = vg.findViewById(R.id.item_bg_container);
			final ImageView bg = (ImageView) bgContainer.findViewById(R.id.item_bg);
			// Phones (use_tablet_version false) in landscape always hide the background; elsewhere
			// it shows only when a cached drawable was found.
			if (!view.getResources().getBoolean(R.bool.use_tablet_version) && view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				bgContainer.setVisibility(View.GONE);
			} else {
				if (drawable != null) {
					bg.setImageDrawable(drawable);
					bgContainer.setVisibility(View.VISIBLE);
				} else {
					bg.setImageDrawable(null);
					bgContainer.setVisibility(View.GONE);
				}
			}
			final String url = getItem(position);
			// A matching tag means this view already shows or is loading this URL, so nothing is
			// reloaded. A fresh or detached view has a null tag and always loads.
			if (!url.equals(view.getTag())) {
				view.setTag(url);

				final View viewProgress = view.findViewById(R.id.progress);
				String[] urlSplit = Helper.split(url, '/');
				final File file = new File(mTmp, urlSplit[urlSplit.length - 1]); // filename

				// Cleared first so the previous page's bitmap is not visible while this one
				// decodes or downloads.
				viewImage.setImageBitmap(null);
				if (file.exists()) {
					try {
						// The cached file is decoded right here; an OutOfMemoryError is logged and
						// leaves the image empty.
						viewImage.setImageBitmap(loadBitmap(viewImage.getContext(), file));
					} catch (OutOfMemoryError e) {
						Log.e(this, e);
					}
					if (viewProgress != null)
						viewProgress.setVisibility(View.GONE);
				} else {
					viewImage.setImageBitmap(null);

					if (viewProgress != null)
						viewProgress.setVisibility(View.VISIBLE);

					final ScaleFitImageView image = viewImage;
					// The download goes through HttpClient. When writing the file or decoding it
					// fails, onProcess falls back to onFailure, which hides the progress view.
					HttpClient.execute(parent.getContext(), url, new HttpClientTask() {

						@Override
						public void onProcess(InputStream input) throws IOException {
							// The bitmap is decoded inside onProcess and only the view update is
							// posted. If the tag changed meanwhile, the bitmap is recycled instead
							// of shown.
							if (FileManager.putContent(file, input)) {
								final Bitmap bitmap = loadBitmap(view.getContext(), file);
								if (bitmap != null) {
									image.post(new Runnable() {

										@Override
										public void run() {
											synchronized (view) {
												if (url.equals(view.getTag())) {
													try {
														image.setImageBitmap(bitmap);
                                                    }
                                                    catch (OutOfMemoryError e) {
                                                        Log.e(this, e);
													}
													if (viewProgress != null) {
														viewProgress.setVisibility(View.GONE);
													}
												} else
													bitmap.recycle();
											}
										}
									});
								} else
									onFailure(null, null);
							} else
								onFailure(null, null);
						}

						@Override
						public void onFailure(String title, final String message) {
							// Only hides progress and logs while the view is still bound to this
							// URL; a rebound view keeps its own progress state.
							image.post(new Runnable() {

								@Override
								public void run() {
									synchronized (view) {
										if (url.equals(view.getTag())) {
											if (viewProgress != null) {
												viewProgress.setVisibility(View.GONE);
											}
											Log.e(this, "ERROR loading image: " + message);
										}
									}
								}
							});
						}
					}, null, 0);
				}
			}
		}

		return view;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private Bitmap loadBitmap(Context context, File file) {
		try {
			int target = MetricUtil.measureLargestScreenSize(context);
			String filepath = file.toString();
			if (target == -1)
				return BitmapFactory.decodeFile(filepath);
			else {
				BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
				bitmapFactoryOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.toString(), bitmapFactoryOptions);
				if (bitmapFactoryOptions.outWidth > 0 && bitmapFactoryOptions.outHeight > 0) {
					bitmapFactoryOptions.inJustDecodeBounds = false;
					// inPreferQualityOverSpeed exists only from API level 10, hence the version
					// guard.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
						bitmapFactoryOptions.inPreferQualityOverSpeed = true;
					bitmapFactoryOptions.inSampleSize = GraphicUtils.calculateBitmapSampleSize(target, target, bitmapFactoryOptions.outWidth,
							bitmapFactoryOptions.outHeight);
					if (bitmapFactoryOptions.inSampleSize > 1) {
						Log.e(this, ".loadBitmap(...) " + bitmapFactoryOptions.inSampleSize);
					}
					return BitmapFactory.decodeFile(filepath, bitmapFactoryOptions);
				}
				return null;
			}
		} catch (OutOfMemoryError e) {
			Log.e(this, e);
			return null;
		}
	}

	/**
	 * Changing the directory does not refresh existing pages; it affects later loads only.
	 */
	public File getTmp() {
		return mTmp;
	}

	public void setTmp(File tmp) {
		mTmp = tmp;
	}

	public void setAdjustViewBounds(boolean adjustViewBounds) {
		// Refreshes only on a real change, and only when there are pages to redraw.
		if (mAdjustViewBounds != adjustViewBounds) {
			this.mAdjustViewBounds = adjustViewBounds;
			if (mUrls.length > 0) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Applied on the next getView; no refresh is triggered here.
	 */
	public void setOnImageAnimationListener(ScaleFitImageView.IOnImageAnimationListener imageAnimationListener) {
		aImageAnimationListener = imageAnimationListener;
	}

	/**
	 * Clearing the tag on detach forces getView to reload the image when the view is attached and
	 * bound again. Clearing the bitmap drops it while the view is off screen.
	 */
	private static class Container extends FrameLayout {

		public Container(Context context) {
			super(context);
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			ScaleFitImageView view = ViewUtil.findViewByClass(this, ScaleFitImageView.class);
			if (view != null) {
				view.setImageBitmap(null);
			}
			setTag(null);
		}
	}
}
