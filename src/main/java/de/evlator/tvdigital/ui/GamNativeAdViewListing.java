/*
 * Shows one native ad inside a list layout. setNativeAdData copies the description, title and
 * call-to-action text into child views and loads the ad image with Picasso. The image goes into
 * the view's own image view and, when the view sits inside a row with id bc_list_row_ad, also into
 * an ad_image view found in that row's parent. onFinishInflate must run first, because it binds
 * the child views that every later step checks for null. The flags aWindowAttachSeen and
 * updateDataSeen record whether data was applied since the last detach or reset, and onDraw calls
 * setNativeAdData again while either is false; pauseAd clears the content and resumeAd re-applies
 * the kept aNativeAdData.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.R;
import com.squareup.picasso.Picasso;

import de.evlator.ads.GamNativeAdData;
import de.evlator.ads.IGamNativeAdView;

public class GamNativeAdViewListing extends FrameLayout implements IGamNativeAdView
{
	private ImageView aViewImage;
	private View aViewImageShadow;
	private TextView aViewTextTop;
	private TextView aViewTextBottom;
	private TextView aViewTitle;
	private ImageView aViewBadge;
	/**
	 * Last texts written to the text views, so setText runs only when a value changes.
	 */
	private String aPinTextTop;
	private String aPinTextBottom;
	private String aPinTitle;
	private Button aViewForInteraction;
	private GamNativeAdData aNativeAdData;
	/**
	 * Image view outside this view, found by the parent walk in setNativeAdData; while it is set
	 * and not GONE, checkImageViews hides the own image. It is dropped on detach, so the next
	 * setNativeAdData looks it up again.
	 */
	private ImageView aViewContainerImage;
	private ViewGroup aViewFrameBadge2;
	private TextView aDebugTextView;
	private boolean updateDataSeen;
	private boolean aWindowAttachSeen;
	
	public GamNativeAdViewListing(Context context)
	{
		this(context, null);
	}
	
	public GamNativeAdViewListing(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public GamNativeAdViewListing(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}
	
	public GamNativeAdViewListing(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		View lView;
		
		// Lookups guarded by instanceof leave the field null when the view is missing or of
		// another type, and all later uses check for null.
		if ((lView = findViewById(R.id.image)) instanceof ImageView)
		{
			aViewImage = (ImageView)lView;
		}
		aViewImageShadow = findViewById(de.lorvanix.tvdigital.R.id.image_shadow);
		if ((lView = findViewById(R.id.title)) instanceof TextView)
		{
			aViewTitle = (TextView)lView;
		}
		if ((lView = findViewById(de.lorvanix.base.R.id.text_top)) instanceof TextView)
		{
			aViewTextTop = (TextView)lView;
		}
		if ((lView = findViewById(de.lorvanix.tvdigital.R.id.text_bottom)) instanceof TextView)
		{
			aViewTextBottom = (TextView)lView;
		}
		if ((lView = findViewById(de.lorvanix.tvdigital.R.id.image_badge)) instanceof ImageView)
		{
			aViewBadge = (ImageView)lView;
		}
		aViewForInteraction = findViewById(de.lorvanix.tvdigital.R.id.view_interaction);
		aViewFrameBadge2 = findViewById(de.lorvanix.tvdigital.R.id.frame_badge_2);
		aDebugTextView = findViewById(de.lorvanix.tvdigital.R.id.debug_text);
		
		// mark view as native ad view
		setTag(de.lorvanix.tvdigital.R.id.native_ad_view, Boolean.TRUE);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Clearing both flags makes onAttachedToWindow or the next onDraw re-apply aNativeAdData.
		aWindowAttachSeen = false;
		updateDataSeen = false;
		final Picasso picasso = Picasso.get();
		
		if (aViewContainerImage != null)
		{
			picasso.cancelRequest(aViewContainerImage);
			aViewContainerImage.setImageDrawable(null);
			// A null tag makes the URL comparison in setNativeAdData see a change, so the image is
			// loaded again after reattaching.
			aViewContainerImage.setTag(null);
			aViewContainerImage = null;
		}
		if (aViewImage != null)
		{
			picasso.cancelRequest(aViewImage);
			aViewImage.setImageDrawable(null);
			aViewImage.setTag(null);
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas pCanvas)
	{
		super.onDraw(pCanvas);
		// Re-applies the data on draw when attach or an update was not seen, for example after
		// a detach, which keeps aNativeAdData.
		if(!aWindowAttachSeen){
			attach();
		}
		if(!updateDataSeen){
			setNativeAdData(aNativeAdData);
		}
	}
	
	private void attach(){
		aWindowAttachSeen = true;
		setNativeAdData(aNativeAdData);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		attach();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Runs before measuring so the own image and its shadow are already shown or gone for this
		// layout pass.
		checkImageViews();
		
		// an at-most width is measured as exact width
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
		{
			// With EXACTLY, FrameLayout takes the full offered width instead of shrinking to its
			// children.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void setNativeAdData(GamNativeAdData pData)
	{
		// Set first so that onDraw does not apply the same data again.
		updateDataSeen = true;
		aNativeAdData = pData;
		// Null data clears the views, and reset sets updateDataSeen back to false.
		if(pData == null){
			reset();
			return;
		}
		if(aViewTextTop != null){
			// TextUtils.equals treats two nulls as equal, so a missing description on both sides
			// leaves the view untouched.
			if(!TextUtils.equals(aPinTextTop, pData.getDescription())){
				aPinTextTop = pData.getDescription();
				aViewTextTop.setText(aPinTextTop);
			}
		}
		if(aViewTitle != null){
			if(!TextUtils.equals(aPinTitle, pData.getTitle())){
				aPinTitle = pData.getTitle();
				aViewTitle.setText(aPinTitle);
			}
		}
		if(aViewTextBottom != null){
			if(!TextUtils.equals(aPinTextBottom, pData.getCallToActionString())){
				aPinTextBottom = pData.getCallToActionString();
				aViewTextBottom.setText(aPinTextBottom);
			}
			// Hidden when the call-to-action is null or empty, since the bottom line then has
			// nothing to show.
			if(!TextUtils.isEmpty(aPinTextBottom)){
				aViewTextBottom.setVisibility(VISIBLE);
			} else {
				aViewTextBottom.setVisibility(GONE);
			}
		}
		if(aViewBadge != null){
			// the badge is always hidden
			aViewBadge.setVisibility(GONE);
		}
		
		// find image views from outside
		final ViewParent lStartImageParm = getParent();
		// Climbs the ancestors to the first one with id bc_list_row_ad and searches that row's
		// parent for ad_image. If no such row or image is found, aViewContainerImage keeps its
		// earlier value.
		ViewParent lCurrentParent =  lStartImageParm;
		while(lCurrentParent != null){
			if(lCurrentParent instanceof View && ((View)lCurrentParent).getId() == de.lorvanix.tvdigital.R.id.bc_list_row_ad){
				lCurrentParent = lCurrentParent.getParent();
				if(lCurrentParent != null){
					final View lPossibleAdViewAboveMe = (View)lCurrentParent;
					final View lImageFromOutside = lPossibleAdViewAboveMe.findViewById(de.lorvanix.tvdigital.R.id.ad_image);
					if(lImageFromOutside instanceof ImageView){
						aViewContainerImage = (ImageView)lImageFromOutside;
					}
				}
				break;
			}
			lCurrentParent = lCurrentParent.getParent();
		}
		
		// Re-run after the walk, because aViewContainerImage may have just been found.
		checkImageViews();
		final Picasso picasso = Picasso.get();
		// Falls back to the icon URL when the image URL is null or empty.
		final String lImageUrlToLoad = TextUtils.isEmpty(pData.getImageUrl()) ? pData.getIconUrl() : pData.getImageUrl();
		// The tag holds the URL last requested for the view. An equal URL skips the reload, while
		// a new one cancels any pending request and clears the old picture before loading; a null
		// URL leaves the view empty.
		if(aViewImage != null && !TextUtils.equals((String)aViewImage.getTag(), lImageUrlToLoad)){
			picasso.cancelRequest(aViewImage);
			aViewImage.setImageDrawable(null);
			aViewImage.setTag(lImageUrlToLoad);
			if(lImageUrlToLoad != null){
				picasso.load(lImageUrlToLoad).noFade().into(aViewImage);
			}
		}
		if(aViewContainerImage != null && !TextUtils.equals((String)aViewContainerImage.getTag(), lImageUrlToLoad)){
			picasso.cancelRequest(aViewContainerImage);
			aViewContainerImage.setImageDrawable(null);
			aViewContainerImage.setTag(lImageUrlToLoad);
			if(lImageUrlToLoad != null){
				picasso.load(lImageUrlToLoad).noFade().into(aViewContainerImage);
			}
		}
		
		if(aViewFrameBadge2 != null){
			aViewFrameBadge2.removeAllViews();
			// The frame is rebuilt on each call: old children are removed, and a new ImageView is
			// added only when a drawable exists.
			if(pData.getBatchIconDrawable() != null){
				final ImageView lImageBadge2 = new ImageView(getContext());
				lImageBadge2.setImageDrawable(pData.getBatchIconDrawable());
				aViewFrameBadge2.addView(lImageBadge2);
				aViewFrameBadge2.setVisibility(VISIBLE);
			} else {
				aViewFrameBadge2.setVisibility(GONE);
			}
		}
	}
	
	/**
	 * Clear current content.
	 */
	private void reset(){
		// reset keeps aNativeAdData so that resumeAd can restore the content.
		updateDataSeen = false;
		if(aViewImage != null){
			Picasso.get().cancelRequest(aViewImage);
			aViewImage.setImageDrawable(null);
			aViewImage.setTag(null);
		}
		if(aViewContainerImage != null){
			Picasso.get().cancelRequest(aViewContainerImage);
			aViewContainerImage.setImageDrawable(null);
			aViewContainerImage.setTag(null);
		}
		if(aViewTextTop != null){
			aPinTextTop = null;
			aViewTextTop.setText(null);
		}
		if(aViewTitle != null){
			aPinTitle = null;
			aViewTitle.setText(null);
		}
		// The bottom text is also hidden, matching the empty case in setNativeAdData.
		if(aViewTextBottom != null){
			aPinTextBottom = null;
			aViewTextBottom.setText(null);
			aViewTextBottom.setVisibility(View.GONE);
		}
		if(aViewFrameBadge2 != null) {
			aViewFrameBadge2.removeAllViews();
		}
		if(aDebugTextView != null){
			aDebugTextView.setText(null);
		}
	}
	
	@Override
	public void destroyAd() { }
	
	/**
	 * These getters return null when the layout lacks the view. The call-to-action view is the
	 * view_interaction button, not text_bottom.
	 */
	@Override
	public Button getCallToActionViewForRegister() {
		return aViewForInteraction;
	}
	
	@Override
	public View getBodyViewForRegister()
	{
		return aViewTextTop;
	}
	
	@Override
	public View getHeadlineViewForRegister()
	{
		return aViewTitle;
	}
	
	@Override
	public View getImageViewForRegister() {
		return aViewImage;
	}
	
	@Override
	public void resumeAd()
	{
		setNativeAdData(aNativeAdData);
	}
	
	@Override
	public void pauseAd()
	{
		reset();
		// stays cleared until resumeAd, the next onDraw does not restore the content
		updateDataSeen = true;
	}
	
	/**
	 * Shows only one of the two images. While a container image exists and is not GONE (VISIBLE or
	 * INVISIBLE), the own image and its shadow are set GONE; with no container, or a GONE one,
	 * they are made VISIBLE.
	 */
	private void checkImageViews(){
		if(aViewContainerImage != null){
			if(aViewContainerImage.getVisibility() == View.GONE){
				if(aViewImage != null){
					aViewImage.setVisibility(View.VISIBLE);
				}
				if(aViewImageShadow != null){
					aViewImageShadow.setVisibility(View.VISIBLE);
				}
			} else {
				if(aViewImage != null){
					aViewImage.setVisibility(View.GONE);
				}
				if(aViewImageShadow != null){
					aViewImageShadow.setVisibility(View.GONE);
				}
			}
		} else {
			if(aViewImage != null){
				aViewImage.setVisibility(View.VISIBLE);
			}
			if(aViewImageShadow != null){
				aViewImageShadow.setVisibility(View.VISIBLE);
			}
		}
	}
}
