/*
 * Draws the header of a broadcast detail screen: a two-part box with start time and channel name
 * on the left, the wrapped title beside it, a row of extras (genre, country, year, tip icon)
 * below, and an optional action button below that. setBroadcast copies broadcast fields into the
 * pin fields and drops the cached layout pieces. calculate rebuilds them lazily and derives
 * aTmpHeight, which onMeasure reports and onDraw reuses. While the view is shorter than
 * aTmpHeight, onDraw slides the extras up and fades the hidden title lines. While the broadcast
 * runs, a progress fill redraws every second. A tap inside the button zone either toggles a
 * reminder through the session handler or asks the hosting activity for the live redirect.
 */
package de.evlator.tvdigital.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.gong.ui.util.ChannelBoxStruct;
import de.evlator.tvdigital.app.AbstractPhoneKlackActivity;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.IViewMinSizeCompat;
import de.evlator.ui.util.TextStruct;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Helper;

import java.util.Locale;

/**
 * Follows the global text scale while attached, reports the box-only height as its minimum, and
 * redraws when the session handler confirms a reminder change.
 */
public class DetailTitleExtraView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver, IViewMinSizeCompat, SessionHandler.WatchItemListener {

	/**
	 * Each text element has its own paint, so size, colour and shader changes stay local; the
	 * button paint's colour is set again on every draw.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private TextPaint aTextPaintTitle, aTextPaintTime, aTextPaintChannel, aTextPaintExtra, aTextPaintTimeProgress, aTextPaintZattooAdIndicator, aTextPaintButton;
	/**
	 * Handed to ChannelBoxStruct when it is built, so a size change must discard that struct
	 * rather than reuse it.
	 */
	private float aChannelTextSizeNormal, aChannelTextSizeSmall;
	private TextStruct aDrawTitleStruct;
	/**
	 * Extras baseline with only the first title line shown (Min) and with every title line shown
	 * (Max); the title shift is the gap from the last title baseline to the extras row.
	 */
	private float aDrawExtraTopMin, aDrawExtraTopMax, aDrawExtraTitleShift;
	/**
	 * Cached start-time text; null makes calculate format and position it again.
	 */
	private String aDrawTime;
	/**
	 * Fade gradients cached across draws: the title shader depends on line width, the trim shader
	 * on vertical position.
	 */
	private Shader aDrawTitleShader, aTrimShader;
	/**
	 * Set for placeholder broadcasts, which get no progress, no extras and no button.
	 */
	private boolean aIsPH;
	private float aDrawTimeLeft, aDrawTimeTop;

	private static final float CHANNEL_LINE_HEIGHT_MULTIPLIER = 0.96f;
	private ChannelBoxStruct aDrawChannelStruct;
	/**
	 * Scales title line spacing; calculate and onDraw both use it, so heights and drawn baselines
	 * stay in step.
	 */
	private static float TITLE_LINE_HEIGHT_MULTIPLIER = 0.95F;
	private Rect aTmpRect = new Rect();
	/**
	 * Slot 0 holds the genre, slot 1 the country, slot 2 the year; null slots are skipped, and
	 * aDrawExtraWidths holds the measured width for the same index.
	 */
	private String[] aPinExtras = new String[3];
	private int[] aDrawExtraWidths = new int[3];
	private Drawable aDrawExtraTip;
	private int aSeperatorPadding;
	/**
	 * Full width is the separator bar plus padding on both sides, which is what an extra costs
	 * when it follows another.
	 */
	private int aSeperatorWidthFull, aSeperatorWidth;
	private Drawable aShadowDrawable, aShadowNonHovered;
	private boolean aButtonHovered;
	private boolean aButtonPressed;
	/**
	 * Top of the bounds of "A", a negative cap height, used in place of the font ascent so the
	 * first line starts at the letter tops.
	 */
	private float aTextPaintTitleAscentOverride, aTextPaintExtraAscentOverride;
	private int aBoxWidth, aBoxHeight, aBoxHeightSingle, aBoxTitleSpaceWidth, aBoxPad, aButtonHeight, aBorderHeight, aRunExtraHeight, aRunningTimeExtraPad;
	private boolean aWithButton;
	/**
	 * Width of the last calculate pass and the height it produced; onMeasure and onDraw read both.
	 */
	private int aTmpWidth, aTmpHeight;
	private float aTextShaderStrength;
	private String aPinTitle, aPinChannel;
	private long aPinBroadcastId;
	/**
	 * Times are in seconds, compared with TimeUtil.getTimeInt; aPinTime 0 means no time is set and
	 * aPinChannelId -1 means no channel.
	 */
	private int aPinTime, aPinTimeEnd, aPinChannelId;
	private boolean aPinIsTip;
	private Drawable aDrawableRemembered;
	private int aButtonShiftTop;
	private boolean aChannelHasZattoo;
	private Drawable aTriangleDrawable;
	/**
	 * False until calculate has measured the extras for the current width and content.
	 */
	private boolean aDrawExtraCalculated;

	public DetailTitleExtraView(Context context) {
		this(context, null);
	}

	public DetailTitleExtraView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DetailTitleExtraView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	/**
	 * Builds the paints, drawables and triangle marker, applies the current text scale, and
	 * installs the click action. performClick only runs that action when the press began in the
	 * button zone.
	 */
	public DetailTitleExtraView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);

		final Resources res = getResources();
		final float density = res.getDisplayMetrics().density;
		final boolean isTablet = AbstractApplication.isTabletApp(getContext());

		// The braces after each paint are plain blocks that group its setup.
		aTextPaintTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG); {
			aTextPaintTitle.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-medium"));
			aTextPaintTitle.setColor(0xff000000);
		}
		aTextPaintTime = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG); {
			aTextPaintTime.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-light"));
			aTextPaintTime.setColor(0xffffffff);
		}
		aTextPaintChannel = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG); {
			aTextPaintChannel.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-regular"));
			aTextPaintChannel.setColor(0xffffffff);
		}
		aTextPaintExtra = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG); {
			aTextPaintExtra.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-light"));
			aTextPaintExtra.setColor(0xff000000);
		}
		aTextPaintTimeProgress = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG); {
			aTextPaintTimeProgress.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-light"));
			aTextPaintTimeProgress.setColor(0xff000000);
		}
		aTextPaintZattooAdIndicator = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG); {
			aTextPaintZattooAdIndicator.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-light"));
			aTextPaintZattooAdIndicator.setColor(0xff000000);
		}
		aTextPaintButton = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG); {
			aTextPaintButton.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-regular"));
			aTextPaintButton.setColor(0xffc41718);
		}
		// The separator is at least one pixel wide. At density 3 the width is 4, the padding is 18
		// and the full width is 40.
		aSeperatorWidth = (int) Math.max(1, 1.3333334f * density);
		aSeperatorPadding = (int) (6f * density);
		aSeperatorWidthFull = aSeperatorWidth + (2 * aSeperatorPadding);
		aDrawExtraTip = ContextCompat.getDrawable(context, R.drawable.ic_tip);
		aShadowDrawable = res.getDrawable(R.drawable.kamel_new_high_contrast);
		// Bounds are set once here because onDraw draws this icon after a translate without
		// resizing it.
		aDrawableRemembered = res.getDrawable(isTablet ? R.drawable.ic_remember_19dp : R.drawable.ic_remember_15dp);
		aDrawableRemembered.setBounds(0, 0, aDrawableRemembered.getIntrinsicWidth(), aDrawableRemembered.getIntrinsicHeight());
		aShadowNonHovered = res.getDrawable(R.drawable.versuch_01);
		aButtonShiftTop = (int) ((isTablet ? 20 : 15) * density);
		{ // Triangle Drawable
			// The path runs right by the size, then back half of it and down, giving a triangle
			// pointing down. At size 10 its corners are (0,0), (10,0) and (5,10).
			final int triangleSize = (int) (5f * density);
			final Path p = new Path();
			p.rLineTo(triangleSize, 0f);
			p.rLineTo(-triangleSize / 2f, triangleSize);
			p.close();
			final ShapeDrawable d = new ShapeDrawable(new PathShape(p, triangleSize, triangleSize));
			d.setIntrinsicWidth(triangleSize);
			d.setIntrinsicHeight(triangleSize);
			Paint pp = d.getPaint();
			pp.setColor(0xffc41718);
			d.setBounds(0, 0, triangleSize, triangleSize);
			aTriangleDrawable = d;
		}

		// Sizes must exist before the first measure, which reads the box height and width.
		updateSizes(GlobalTextScaleService.getTextScale(context));

		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A broadcast id of 0 means nothing is shown, so the tap is ignored.
				if(aPinBroadcastId != 0) {
					// An upcoming broadcast toggles its reminder. Once started, the tap asks for
					// the live redirect, and only when a channel is known.
					if(aPinTime > TimeUtil.getTimeInt()) {
						if(!WatchItemManager.has(aPinBroadcastId)) {

							// From API 33 on, a missing notification permission is requested from
							// the hosting activity. The reminder below is still requested in both
							// branches.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
									&& context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
									&& context instanceof AbstractPhoneKlackActivity) {
								// directly ask for the permission
								((AbstractPhoneKlackActivity)context).requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
							} else {
								AbstractPhoneKlackActivity.checkScheduleExactAlarmPermission();
							}

							// Within 300 seconds of the start, the reminder fires at the start
							// instead. With 240 seconds left, the type becomes
							// RememberWithNotificationAtBegin.
							RememberType type = RememberType.RememberWithNotification5MinutesBeforeBegin;
							if(aPinTime - TimeUtil.getTimeInt() <= 300) {  // 5 minutes
								type = RememberType.RememberWithNotificationAtBegin;
							}
							AbstractApplication.getSessionHandler(v.getContext()).watchItem(aPinBroadcastId, 0, type, DetailTitleExtraView.this);
						} else {
							// An existing reminder is removed by passing DontRemember.
							AbstractApplication.getSessionHandler(v.getContext()).watchItem(aPinBroadcastId, 0, RememberType.DontRemember, DetailTitleExtraView.this);
						}
						if( getContext() instanceof AbstractPhoneKlackActivity ) {
							((AbstractPhoneKlackActivity)getContext()).addBroadcastToRememberStatusChanged(aPinBroadcastId);
						}
						// Redraws now; onWatchItemSuccess redraws again once the session handler
						// reports back.
						invalidate();
					} else if (aPinChannelId != -1) {
						if( getContext() instanceof AbstractPhoneKlackActivity ) {
							((AbstractPhoneKlackActivity)getContext()).onZattooLinkRedirect(aPinChannelId);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The observer is registered only while attached. The sizes are refreshed because the
		// scale may have changed while the view was detached.
		GlobalTextScaleService.registerObserver(this);

		updateSizes(GlobalTextScaleService.getTextScale(getContext()));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		GlobalTextScaleService.unregisterObserver(this);
	}

	@Override
	public void onGlobalTextScaleChanged(float scale) {
		// New sizes change the height, so the cached layout is dropped and a new measure is
		// requested.
		updateSizes(scale);
		clearCalculated();
		requestLayout();
	}

	/**
	 * Forces the next calculate to rebuild the time text, title lines and extra widths. The
	 * channel struct is nulled rather than cleared because it keeps the sizes it was built with.
	 */
	private void clearCalculated() {
		if (aDrawTitleStruct != null) aDrawTitleStruct.clear();
		aDrawExtraCalculated = false;
		aDrawChannelStruct = null;
		aDrawTime = null;
	}

	/**
	 * Every size is a dp value times density times text scale, with larger values for tablets. On
	 * a phone with density 2 and scale 1, the title is 38 px, the box 118 px wide, each half 52 px
	 * and the whole box 104 px.
	 */
	private void updateSizes(float scale) {
		final float density = getResources().getDisplayMetrics().density;
		final boolean isTablet = AbstractApplication.isTabletApp(getContext());

		final float sizeTitle = isTablet ? 25 : 19;
		final float sizeTime = isTablet ? 24 : 18;
		final float sizeChannel = isTablet ? 23 : 18;
		final float sizeChannelSmall = isTablet ? 14 : 10;
		final float sizeExtra = isTablet ? 20 : 16;
		final float sizeExtraProgress = isTablet ? 15 : 12;
		final float sizeExtraZattooAdIndicator = isTablet ? 10 : 8;
		final float sizeExtraButton = isTablet ? 20 : 16;
		aTextShaderStrength = 20 * density * scale;

		aTextPaintTitle.setTextSize(sizeTitle * density * scale);
		aTextPaintTime.setTextSize(sizeTime * density * scale);
		aChannelTextSizeNormal = sizeChannel * density * scale;
		aChannelTextSizeSmall = sizeChannelSmall * density * scale;
		aTextPaintExtra.setTextSize(sizeExtra * density * scale);
		aTextPaintTimeProgress.setTextSize(sizeExtraProgress * density * scale);
		aTextPaintZattooAdIndicator.setTextSize(sizeExtraZattooAdIndicator * density * scale);
		aTextPaintButton.setTextSize(sizeExtraButton * density * scale);

		final float boxHeight = (isTablet ? 39 : 26);
		final float buttonHeight = (isTablet ? 54 : 41);

		aBoxWidth = (int) ((isTablet ? 82 : 59) * density * scale);
		aBoxHeight = (int) (boxHeight * density * scale);
		aBoxHeightSingle = aBoxHeight;
		// aBoxHeight is the whole box; the upper half holds the time and the lower half the
		// channel.
		aBoxHeight *= 2;
		aBoxTitleSpaceWidth = (int) (6 * density * scale);
		aBoxPad = (int) (1.5f * density * scale);
		aButtonHeight = (int) (buttonHeight * density * scale);
		// The border ignores text scale and never drops below one pixel.
		aBorderHeight = (int) Math.max(1, density * 0.75f);
		aRunExtraHeight = (int) (19 * density * scale);
		aRunningTimeExtraPad = (int) ((isTablet ? 10 : 7) * density * scale);

		aTextPaintTitle.getTextBounds("A", 0, 1, aTmpRect); aTextPaintTitleAscentOverride = aTmpRect.top;
		aTextPaintExtra.getTextBounds("A", 0, 1, aTmpRect); aTextPaintExtraAscentOverride = aTmpRect.top;
		// Example: box 104, title cap top -27 and extras ascent -30 give (104 - 13.5) / 2 - 30 =
		// 15.25. On tablets the shift is lowered by 6 dp, but not below 0.
		aDrawExtraTitleShift = (aBoxHeight + aTextPaintTitleAscentOverride / 2f) / 2f + aTextPaintExtra.ascent();
		if (isTablet)
			aDrawExtraTitleShift = Math.max(0, aDrawExtraTitleShift - (6f * density));

		clearCalculated();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The title fade is placed at a line's right end and the trim fade at a vertical position,
		// so each is dropped only when its own dimension changes.
		if (w != oldw) aDrawTitleShader = null;
		if (h != oldh) aTrimShader = null;
	}

	/**
	 * Recalculates first, then paints the progress shade, the box, box text, title, extras, button
	 * and bottom border in that order. It ends by requesting a layout if calculate switched the
	 * button on or off.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		final float density = getResources().getDisplayMetrics().density;

		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();
		final int paddingRight = getPaddingRight();

		final boolean withButtonBefore = aWithButton;

		// Calculate
		calculate(w);

		// Left edge of the title and extras column; extraAW is the width the extras row may use.
		final int x0 = paddingLeft + aBoxWidth + aBoxTitleSpaceWidth;
		int t = x0;
		final int extraAW = getWidth() - x0 - paddingRight;
		int progressX = -1;

		// Progress
		int time = TimeUtil.getTimeInt();
		// The button sits below both the box and the lowest extras baseline, shifted down a
		// further fixed amount.
		final int buttonY = (int) (Math.max(aBoxHeight + paddingTop, aDrawExtraTopMax) + Math.max(0, aButtonShiftTop));
		final int buttonBorderW = (int) Math.max(1, density * 0.75f);
		final boolean withButton = aWithButton;
		final float heightDiff = aDrawExtraTopMax - aDrawExtraTopMin;
		// The height h may lie between the minimum and aTmpHeight. Between the minimum and
		// scrollHeight the extras slide up by heightDiff. Example: minimum 110, heightDiff 40, top
		// max 160 and aTmpHeight 250 give scrollHeight 160 and factor 0.8. At h 135 the shift is
		// -20, so the extras baseline is max(120, 140) = 140.
		final float scrollHeight = Math.min(aTmpHeight, heightDiff > 0 ? Math.max(getMinimumHeightCompat() + heightDiff, aDrawExtraTopMax) : getMinimumHeightCompat());
		final float aTmpHeightDiff = scrollHeight - getMinimumHeightCompat();
		final float scrollFact = heightDiff > 0 && aTmpHeightDiff > 0 ? heightDiff / aTmpHeightDiff : 0;
		final float scrollMaxDiff = heightDiff > 0 ? Math.min(0, h - scrollHeight) * scrollFact : 0;
		final float drawExtraTop = Math.max(aDrawExtraTopMin, aDrawExtraTopMax + scrollMaxDiff);
		// Collapsed means the view is at its minimum height or the extras have reached their
		// highest position; only then are title lines cut off.
		final boolean overflow = scrollMaxDiff != 0 && (getMinimumHeightCompat() == h || drawExtraTop == aDrawExtraTopMin);
		final String timeProgressDefaultText = "Sendung vorbei";

		if (!aIsPH && aPinTime != 0 && aPinTimeEnd > aPinTime) {
			if (time >= aPinTime && aPinTimeEnd > time) {
				// Share of elapsed time across the width. Thirty minutes into a ninety-minute
				// broadcast at width 900 gives 300.
				progressX = (int) (((float) (time - aPinTime) / (float) (aPinTimeEnd - aPinTime)) * (float) w);

				canvas.save();
				canvas.clipRect(0, 0, progressX, aTmpHeight);
				canvas.drawColor(0x1a000000);
				canvas.restore();


				// Minutes left, rounded down but at least 1. With 59 seconds left it shows 1, with
				// 150 seconds left it shows 2.
				final int minutes = Math.max(60, aPinTimeEnd - time) / 60;
				final String progress = String.format(Locale.GERMAN, "noch %d Minute%s", minutes, minutes > 1 ? "n" : "");
				aTextPaintTimeProgress.getTextBounds(progress, 0, progress.length(), aTmpRect);

				final float y = aTmpHeight - aBorderHeight - (2.5f * density) - aTmpRect.height() - aTmpRect.top;
				// The label sits just above the border at full height and is skipped while the
				// view is collapsed too far to show it.
				if (h >= aTmpHeight - aBorderHeight - (3.5f * density) - aTmpRect.height()) {
					// When the label does not fit right of the progress edge, it goes to the left
					// of the edge, kept inside the right padding. Otherwise it goes right of the
					// edge, kept inside the left padding.
					if (progressX + aTmpRect.width() + (3f * density) * 2 > w - paddingRight)
						canvas.drawText(progress, Math.min(progressX - aTmpRect.width() - aTmpRect.left - (3f * density), w - paddingRight - aTmpRect.width() - aTmpRect.left - (3f * density)), y, aTextPaintTimeProgress);
					else
						canvas.drawText(progress, Math.max(progressX - aTmpRect.left + (3f * density), paddingLeft), y, aTextPaintTimeProgress);
				}

				// Redraws each second so the fill and the minutes keep moving.
				postInvalidateDelayed(1000);
			} else if (time >= aPinTimeEnd) {
				canvas.save();
				canvas.clipRect(0, 0, w, h);
				canvas.drawColor(0x1a000000);
				canvas.restore();

				aTextPaintTimeProgress.getTextBounds(timeProgressDefaultText, 0, timeProgressDefaultText.length(), aTmpRect);
				// Subtracting aTmpHeight - h keeps the label above the border while the view is
				// collapsed.
				final float y = aTmpHeight - aBorderHeight - (3.5f * density) - aTmpRect.height() - aTmpRect.top - (aTmpHeight - h);
				canvas.drawText(timeProgressDefaultText, getWidth() - aTmpRect.width() - aTmpRect.left - paddingRight - (2.0f * density), y, aTextPaintTimeProgress);
			} else if (time < aPinTime) {
				// Before the start, a relayout is scheduled for the start time, because the button
				// and height change once the broadcast is live. Removing the old callback first
				// keeps posts from stacking up.
				removeCallbacks(aRequestLayoutRunnable);
				postDelayed(aRequestLayoutRunnable, (aPinTime-time) * 1000L);  // delay in ms
			}
		}


		// Box
		canvas.save();
		// Upper half red, lower half black; each clip covers one half of the box.
		canvas.clipRect(paddingLeft, paddingTop, paddingLeft + aBoxWidth, paddingTop + aBoxHeightSingle);
		canvas.drawColor(0xffc41718);
		canvas.restore();

		canvas.save();
		canvas.clipRect(paddingLeft, paddingTop + aBoxHeight - aBoxHeightSingle, paddingLeft + aBoxWidth, paddingTop + aBoxHeight);
		canvas.drawColor(0xff000000);
		canvas.restore();

		// Box Text
		if (aDrawTime != null) canvas.drawText(aDrawTime, aDrawTimeLeft, aDrawTimeTop, aTextPaintTime);
		if (aDrawChannelStruct != null && aDrawChannelStruct.getLineCount() > 0) {
			canvas.save();
			canvas.translate(paddingLeft, paddingTop + (aBoxHeight / 2f));
			aDrawChannelStruct.drawText(canvas, aTextPaintChannel);
			canvas.restore();
		}

		// Title
		if (aDrawTitleStruct != null && aDrawTitleStruct.getLineCount() > 0) {
			canvas.save();
			canvas.translate(x0, 0);

			// Considers only the three text extras; the tip icon does not count.
			final boolean noExtra = !aDrawExtraCalculated || Helper.selectNotNull(aPinExtras) == null;
			final int lines = aDrawTitleStruct.getLineCount();
			for (int i = 0; i < lines; i++) {
				// While collapsing, the line that the extras slide over (index 1 with extras, 2
				// without) gets a vertical fade. The paint is shared, so later lines keep that
				// shader because no clear runs for them.
				if (scrollMaxDiff < 0 && (!noExtra && i == 1 || noExtra && i == 2)) { // fade-out shader at the bottom
					if (aTrimShader == null) {
						final float s = aDrawExtraTopMax + scrollMaxDiff + aTextPaintExtra.ascent();

						// The fade band widens as the view collapses, up to the full shader
						// strength. With strength 40 and shift -10 it starts at s - 10; from -40
						// downward it starts at s - 40. The height changes on each collapse step,
						// so onSizeChanged keeps this cache current.
						aTrimShader = new LinearGradient(
								0, 
								s - aTextShaderStrength + Math.max(aTextShaderStrength + scrollMaxDiff, 0),
								0, 
								s, 
								aTextPaintTitle.getColor(), aTextPaintTitle.getColor() & 0x00ffffff, Shader.TileMode.CLAMP);
					}
					aTextPaintTitle.setShader(aTrimShader);
				} else if (overflow && (!noExtra && i == 0 && lines > 1 || noExtra && i == 1 && lines > 2)) { // Shader Oben
					if (aDrawTitleShader == null) {
						final float w0 = aDrawTitleStruct.getTextLineWidth(i, aTextPaintTitle);
						aDrawTitleShader = new LinearGradient(w0 - aTextShaderStrength, 0, w0, 0, aTextPaintTitle.getColor(), aTextPaintTitle.getColor() & 0x00ffffff, Shader.TileMode.CLAMP);
					}
					aTextPaintTitle.setShader(aDrawTitleShader);
				} else if (i == 0 && scrollMaxDiff < 0 || scrollMaxDiff >= 0) { // clear shader
					aTextPaintTitle.setShader(null);
				}

				aDrawTitleStruct.drawLine(canvas, 0, paddingTop - aTextPaintTitleAscentOverride + ((aTextPaintTitle.getFontSpacing() * i)) * TITLE_LINE_HEIGHT_MULTIPLIER, i, aTextPaintTitle);

				// Stops after the last visible line while collapsed.
				if (overflow && (!noExtra && i == 0 || noExtra && i == 1)) { // last visible line while collapsed
					break;
				}
			}

			canvas.restore();
		}

		// Extra
		if (aDrawExtraCalculated) {
			// Separator bars run from this value down to the extras baseline.
			final float fontOffset = aTextPaintExtra.ascent() + drawExtraTop + aTextPaintExtra.descent();
			aTextPaintExtra.setColor(0xff000000);
			// The labelled block lets the first extra that does not fit stop the whole row,
			// including the tip.
			extras: {
				boolean wasDrawn = false;

				for (int i = 0; i < aPinExtras.length; i++) {
					if (aPinExtras[i] != null) {
						// Checks the space used from x0 plus this extra, and its separator if one
						// comes before it, against the row width.
						if (t + aDrawExtraWidths[i] + (wasDrawn ? aSeperatorWidthFull : 0) - x0 > extraAW) break extras;

						if (wasDrawn) {
							t += aSeperatorPadding;
							canvas.save();
							canvas.clipRect(t, fontOffset, t + aSeperatorWidth, drawExtraTop);
							canvas.drawColor(0xffbababa);
							canvas.restore();
							t += aSeperatorWidth + aSeperatorPadding;
						}
	
						canvas.drawText(aPinExtras[i], t, drawExtraTop, aTextPaintExtra);
						t += aDrawExtraWidths[i];
						wasDrawn = true;
					}
				}

				// The tip bounds were set in calculate, and have zero size when there is no tip.
				if (aPinIsTip && t + aDrawExtraTip.getBounds().width() + (wasDrawn ? aSeperatorWidthFull : 0) - x0 <= extraAW) {
					if (wasDrawn) {
						t += aSeperatorPadding;
						canvas.save();
						canvas.clipRect(t, fontOffset, t + aSeperatorWidth, drawExtraTop);
						canvas.drawColor(0xffbababa);
						canvas.restore();
						t += aSeperatorWidth + aSeperatorPadding;
					}
					canvas.save();
					// Centres the tip icon between the extras ascent and descent.
					canvas.translate(t, aTextPaintExtra.ascent() + drawExtraTop + (aTextPaintExtra.descent() - aTextPaintExtra.ascent() - aDrawExtraTip.getIntrinsicHeight()) / 2f);
					aDrawExtraTip.draw(canvas);
					canvas.restore();
				}
			}
		}




		// Button
		if (withButton) {
			// The button shows only while the view is taller than its minimum. This height leaves
			// out the run margin that calculate adds.
			int realButtonHeight = getMinimumHeightCompat() < h ? aButtonHeight : 0;
			if (realButtonHeight > 0) {
				if (aButtonHovered) {
					aShadowDrawable.getPadding(aTmpRect);
					aShadowDrawable.setBounds(paddingLeft - aTmpRect.left, buttonY - aTmpRect.top, w - paddingRight + aTmpRect.right, buttonY + realButtonHeight + aTmpRect.bottom);
					// The shadow's alpha grows with its stretched height against its natural
					// height, capped at 255.
					aShadowDrawable.setAlpha(Math.min(255, (int) ((float) aShadowDrawable.getBounds().height() / aShadowDrawable.getIntrinsicHeight() * 255f)));
					aShadowDrawable.draw(canvas);
				} else {
					aShadowNonHovered.getPadding(aTmpRect);
					aShadowNonHovered.setBounds(paddingLeft - aTmpRect.left, buttonY - aTmpRect.top, w - paddingRight + aTmpRect.right, buttonY + realButtonHeight + aTmpRect.bottom);
					aShadowNonHovered.setAlpha(Math.min(255, (int) ((float) aShadowNonHovered.getBounds().height() / aShadowNonHovered.getIntrinsicHeight() * 255f)));
					aShadowNonHovered.draw(canvas);
				}
				canvas.save();
				// White inside the border. The clip stays until the restore below, so the label
				// and icon are clipped to the button.
				canvas.clipRect(paddingLeft + buttonBorderW, buttonY + buttonBorderW, w - paddingRight - buttonBorderW, buttonY + realButtonHeight - buttonBorderW);
				canvas.drawColor(0xffffffff);

				float textY;

				String buttonText = null;
				Drawable buttonDrawable = null;
				int aZattooAdIndicatorAlpha = 0;
				// Before the start, the label reflects the reminder state, and there is none
				// without a broadcast id. After the start the live label is used.
				if (time < aPinTime) {
					if (aPinBroadcastId != 0) {
						if(WatchItemManager.has(aPinBroadcastId)) {
							aTextPaintButton.setColor(0xffc41718);
							buttonText = "Sendung gemerkt";
							buttonDrawable = aDrawableRemembered;
						} else {
							aTextPaintButton.setColor(0xff000000);
							buttonText = "Sendung merken";
							buttonDrawable = null;
						}
					}
				} else {
					aTextPaintButton.setColor(0xff000000);
					buttonText = "Live ansehen mit Zattoo";
					buttonDrawable = null;
					if (h > scrollHeight) { // fade in while expanding
						// The notice fades in as the view expands past scrollHeight. With
						// scrollHeight 160, aTmpHeight 260 and h 210, the alpha is 128.
						aZattooAdIndicatorAlpha = Math.round((h - scrollHeight) / (aTmpHeight - scrollHeight) * 255f);
					}
				}

				if (buttonText != null) {
					aTextPaintButton.getTextBounds(buttonText, 0, buttonText.length(), aTmpRect);

					final int drawableWidth = buttonDrawable != null ? buttonDrawable.getBounds().width() + aSeperatorPadding : 0;
					// Centres the text vertically in the button from its measured bounds.
					textY = (realButtonHeight - aTmpRect.height() + aTmpRect.bottom) / 2f - aTmpRect.top;
					canvas.drawText(
							buttonText,
							((w - aTmpRect.width() - drawableWidth) / 2f) - aTmpRect.left,
							buttonY + textY,
							aTextPaintButton);
					// Tablets move the icon down one pixel.
					int buttonOffsetY = AbstractApplication.isTabletApp(getContext()) ? 1 : 0;
					if (buttonDrawable != null) {
						canvas.save();
						canvas.translate((
								((w - aTmpRect.width() - drawableWidth) / 2f) - aTmpRect.left + aTmpRect.width() + aSeperatorPadding),
								buttonY + (realButtonHeight - buttonDrawable.getIntrinsicHeight()) / 2 + buttonOffsetY);
						buttonDrawable.draw(canvas);
						canvas.restore();
					}
				}
				canvas.restore();
				// Drawn after the restore so the notice sits above the button, right-aligned,
				// outside its clip.
				if(aZattooAdIndicatorAlpha > 0) {
					String aZattooAdIndicatorText = "ANZEIGE";
					aTextPaintZattooAdIndicator.getTextBounds(aZattooAdIndicatorText, 0, aZattooAdIndicatorText.length(), aTmpRect);
					float width = aTextPaintZattooAdIndicator.measureText(aZattooAdIndicatorText, 0, aZattooAdIndicatorText.length());
					aTextPaintZattooAdIndicator.setAlpha(aZattooAdIndicatorAlpha);
					canvas.drawText(
							aZattooAdIndicatorText,
							w - width - paddingRight,
							buttonY - aTmpRect.height() - aTmpRect.top - 3 * aSeperatorWidth,
							aTextPaintZattooAdIndicator
					);
				}
				// Returns the button paint to its default red after the per-state colours.
				aTextPaintButton.setColor(0xffc41718);
				// Marks the current progress position at the button's bottom edge.
				if(progressX >= 0) {
					canvas.save();
					canvas.translate(
							progressX - aTriangleDrawable.getIntrinsicWidth() / 2f,
							buttonY + realButtonHeight - buttonBorderW * 2 - aTriangleDrawable.getIntrinsicHeight());
					aTriangleDrawable.draw(canvas);
					canvas.restore();
				}
			}
		}

		// Bottom line
		canvas.save();
		// Grey border along the bottom.
		canvas.clipRect(0, getHeight() - aBorderHeight, getWidth(), getHeight());
		canvas.drawColor(0xffbababa);
		canvas.restore();

		// Button visibility changed during calculate
		if (withButtonBefore != aWithButton) requestLayout();
	}

	/**
	 * Rebuilds the cached pieces the current content and width need, sets both extras baselines,
	 * and derives aTmpHeight. minH tracks the lowest baseline of the content.
	 */
	private void calculate(int w) {
		final int t = getPaddingTop();
		final int bottomHeight = aBorderHeight + getPaddingBottom();
		float minH = t;

		// A new width means new title wrapping and a new fit for the extras.
		if (aTmpWidth != w) {
			aTmpWidth = w;
			if (aDrawTitleStruct != null) aDrawTitleStruct.clear();
			aDrawExtraCalculated = false;
		}

		// Progress Time
		if (aPinTime != 0 && aDrawTime == null) {
			aDrawTime = BroadcastNG.getNormalizedTimeString(aPinTime);
			aTextPaintTime.getTextBounds(aDrawTime, 0, aDrawTime.length(), aTmpRect);
			aDrawTimeLeft = getPaddingLeft() + ((aBoxWidth - aTmpRect.width()) / 2f) - aTmpRect.left;
			// Centres the time bounds in the upper half. A half of 52 with text height 28 puts the
			// baseline 40 below the top padding.
			aDrawTimeTop = ((aBoxHeight / 2f - aTmpRect.height()) / 2f) + aTmpRect.height() + t;
		}

		// Channel
		if (aPinChannel != null && (aDrawChannelStruct == null || aDrawChannelStruct.getLineCount() < 0)) {
			if (aDrawChannelStruct == null)
				aDrawChannelStruct = new ChannelBoxStruct(aChannelTextSizeNormal, aChannelTextSizeSmall, aBoxWidth, aBoxHeight / 2f, aBoxPad, aTextShaderStrength, CHANNEL_LINE_HEIGHT_MULTIPLIER);
			aDrawChannelStruct.update(aPinChannel, aTextPaintChannel);
		}

		// Title
		if (aPinTitle != null) {
			if (aDrawTitleStruct == null || aDrawTitleStruct.getLineCount() < 0) {
				if (aDrawTitleStruct == null) aDrawTitleStruct = new TextStruct();
				// Wraps the title to the column width with no line limit.
				aDrawTitleStruct.update(aPinTitle, w - getPaddingLeft() - getPaddingRight() - aBoxWidth - aBoxTitleSpaceWidth, Integer.MAX_VALUE, false, 0, aTextPaintTitle);
			}
			if (aDrawTitleStruct.getLineCount() > 0) {
				// Min puts the extras under the first title line, Max under the last one. For 3
				// lines at spacing 45 they differ by 85.5.
				aDrawExtraTopMin =
							-aTextPaintTitleAscentOverride +
									aDrawExtraTitleShift - aTextPaintExtra.ascent() + minH;
				aDrawExtraTopMax =
							-aTextPaintTitleAscentOverride + // first offset title, remove baseline offset
									(aTextPaintTitle.getFontSpacing() * TITLE_LINE_HEIGHT_MULTIPLIER * (aDrawTitleStruct.getLineCount() - 1)) + // space for every line
									aDrawExtraTitleShift - aTextPaintExtra.ascent() + minH; // space until extra baseline

				minH +=
							-aTextPaintTitleAscentOverride + // first offset title, remove baseline offset
									(aTextPaintTitle.getFontSpacing() * TITLE_LINE_HEIGHT_MULTIPLIER * (aDrawTitleStruct.getLineCount() - 1)); // space for every line

			} else {
				// With no title lines, the extras start at their cap height from the top edge.
				aDrawExtraTopMax = aDrawExtraTopMin = -aTextPaintExtraAscentOverride;
			}
		} else {
			aDrawExtraTopMax = aDrawExtraTopMin = -aTextPaintExtraAscentOverride;
		}

		// The first pass measures extras and sets the tip bounds. Later passes only decide whether
		// an extras row adds to the height.
		if (!aDrawExtraCalculated) {
			boolean found = false;
			for (int i = 0; i < aPinExtras.length; i++) {
				final String extra = aPinExtras[i];
				if (extra != null) {
					aTextPaintExtra.getTextBounds(extra, 0, extra.length(), aTmpRect);
					aDrawExtraWidths[i] = aTmpRect.width();
					found = true;
				}
			}
			if (aPinIsTip) {
				aDrawExtraTip.setBounds(0, 0, aDrawExtraTip.getIntrinsicWidth(), aDrawExtraTip.getIntrinsicHeight());
				found = true;
			} else {
				aDrawExtraTip.setBounds(0, 0, 0, 0);
			}
			// With any extra or tip, the content ends at the lowest extras baseline.
			if (found) minH = aDrawExtraTopMax;
			aDrawExtraCalculated = true;
		} else {
			if (aPinIsTip)
				minH = aDrawExtraTopMax;
			else if (Helper.selectNotNull(aPinExtras) != null)
				minH = aDrawExtraTopMax;
		}

		// Button
		int currentTime = TimeUtil.getTimeInt();
		boolean isLive = aPinTime != 0 && currentTime >= aPinTime;
		boolean isOver = currentTime >= aPinTimeEnd;
		int realButtonHeight = aButtonHeight + aRunExtraHeight;
		// No button for placeholders, missing or invalid times, ended broadcasts, or live
		// broadcasts on a channel without a stream link. An upcoming broadcast keeps the reminder
		// button.
		if (aIsPH || aPinTime == 0 || aPinTimeEnd <= aPinTime || isOver || (isLive && !aChannelHasZattoo)) realButtonHeight = 0;
		aWithButton = realButtonHeight > 0;
		// Adds room under a multi-line title when no button follows.
		int actionBarPadding = !aWithButton && aDrawTitleStruct != null && aDrawTitleStruct.getLineCount() > 1 ? aRunningTimeExtraPad : 0;

		boolean isTabletApp = AbstractApplication.isTabletApp(getContext());
		float buttonYPadding = (isTabletApp && aDrawTitleStruct != null && aDrawTitleStruct.getLineCount() == 2) ? ( 6 * getResources().getDisplayMetrics().density ) : 0;

		// Height is the larger of the box with its padding and the content, each with the bottom
		// area, plus button and pads. Example: box 104, top 0, border 2, content 180 and button
		// 120 give 182 + 120 = 302.
		aTmpHeight = Math.max(aBoxHeight + t + bottomHeight, (int) Math.ceil(minH + bottomHeight)) + realButtonHeight + actionBarPadding + (int)buttonYPadding;
	}

	/**
	 * With an unspecified width it estimates a minimum without wrapping text. Otherwise it runs
	 * calculate at the given width and reports that width as is.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wSpec = MeasureSpec.getMode(widthMeasureSpec);

		switch (wSpec) {
			case MeasureSpec.UNSPECIFIED:
				// True when valid times exist and the broadcast has not ended.
				boolean t = aPinTime != 0 && aPinTimeEnd > aPinTime && TimeUtil.getTimeInt() < aPinTimeEnd; // running program
				int minH = getPaddingTop() + getPaddingBottom() + aBoxHeight + (t ? aButtonHeight + aRunExtraHeight : 0);

				int minW = getPaddingLeft() + getPaddingRight() + aBoxWidth + aBoxTitleSpaceWidth;

				setMeasuredDimension(getDefaultSize(minW, widthMeasureSpec), getDefaultSize(minH, heightMeasureSpec));
				break;

			default:
				calculate(MeasureSpec.getSize(widthMeasureSpec));

				setMeasuredDimension(aTmpWidth, getDefaultSize(aTmpHeight, heightMeasureSpec));
				break;
		}
	}

	/**
	 * Posted for the start time so the layout picks up the button change.
	 */
	private Runnable aRequestLayoutRunnable = new Runnable() {

		@Override
		public void run() {
			requestLayout();
		}
	};

	/**
	 * calc marks changes that can alter the height, which triggers a recalculation and perhaps a
	 * relayout. done marks changes that only need a redraw. A null broadcast resets every pin
	 * field.
	 */
	public void setBroadcast(BroadcastNG broadcast) {
		boolean calc = false;
		boolean done = false;

		if(broadcast == null) {
			// A reset redraws if anything was shown, and recalculates if valid times existed.
			if (aPinTitle != null || aPinExtras[0] != null ||  aPinExtras[1] != null || aPinExtras[2] != null || aPinIsTip || aPinChannel != null || aPinChannelId != -1 || aPinBroadcastId != 0 || aChannelHasZattoo) done = true;
			if (aPinTime != 0 && aPinTimeEnd > aPinTime) calc = true;
			aPinTitle = null;
			aPinExtras[0] = null;
			aPinExtras[1] = null;
			aPinExtras[2] = null;
			aPinTime = 0;
			aDrawTime = null;
			aPinTimeEnd = 0;
			aPinIsTip = false;
			aPinChannelId = -1;
			aPinChannel = null;
			aDrawChannelStruct = null;
			aPinBroadcastId = 0;
			aDrawTitleStruct = null;
			aDrawTitleShader = null;
			aIsPH = false;
			aChannelHasZattoo = false;
			aTrimShader = null;
			// Drops any pending start-time relayout.
			removeCallbacks(aRequestLayoutRunnable);
		} else {
			// Placeholders have their extras and tip cleared below instead of copied.
			aIsPH = AbstractPhoneKlackActivity.checkBroadcastIsPlaceholder(broadcast);

			if (aPinTime != broadcast.time) {
				calc = true;
				aPinTime = broadcast.time;
				aDrawTime = null;
			}
			if (aPinTimeEnd != broadcast.timeEnd) {
				calc = true;
				aPinTimeEnd = broadcast.timeEnd;
			}
			// A new id changes the button label, so a redraw is enough.
			if (aPinBroadcastId != broadcast.id) {
				done = true;
				aPinBroadcastId = broadcast.id;
			}
			if (aPinChannelId != broadcast.channelId) {
				aPinChannelId = broadcast.channelId;

				// An unknown channel leaves the name null and the stream link off.
				Channel ch = AbstractSession.getChannelById(broadcast.channelId);
				aPinChannel = ch != null ? ch.getName() : null;
				if (aDrawChannelStruct != null) {
					aDrawChannelStruct.clear();
				}

				aChannelHasZattoo = ch != null && ch.getZattoo() != null && ch.getZattoo().length() > 0;
			}

			// A new title needs new wrapping and both fade shaders.
			if (aPinTitle != broadcast.getCleanTitle()) {
				calc = true;
				aPinTitle = broadcast.getCleanTitle();
				if (aDrawTitleStruct != null) {
					aDrawTitleStruct.clear();
				}
				aDrawTitleShader = null;
				aTrimShader = null;
			}
			if (aIsPH) {
				if (aPinExtras[0] != null) {
					calc = true;
					done = true;
					aPinExtras[0] = null;
					aDrawExtraCalculated = false;
				}
				if (aPinExtras[1] != null) {
					calc = true;
					done = true;
					aPinExtras[1] = null;
					aDrawExtraCalculated = false;
				}
				if (aPinExtras[2] != null) {
					calc = true;
					done = true;
					aPinExtras[2] = null;
					aDrawExtraCalculated = false;
				}

				if (aPinIsTip) {
					calc = true;
					done = true;
					aPinIsTip = false;
					aDrawExtraCalculated = false;
				}
			} else {
				if (aPinExtras[0] != broadcast.genre) {
					calc = true;
					done = true;
					aPinExtras[0] = broadcast.genre;
					aDrawExtraCalculated = false;
				}
				if (aPinExtras[1] != broadcast.getCountyClean()) {
					calc = true;
					done = true;
					aPinExtras[1] = broadcast.getCountyClean();
					aDrawExtraCalculated = false;
				}
				if (aPinExtras[2] != broadcast.year) {
					calc = true;
					done = true;
					aPinExtras[2] = broadcast.year;
					aDrawExtraCalculated = false;
				}
				// 0x4000: tip flag
				if (aPinIsTip != ((broadcast.flags & 0x4000) != 0)) {
					calc = true;
					done = true;
					aPinIsTip = (broadcast.flags & 0x4000) != 0;
					aDrawExtraCalculated = false;
				}
			}
		}


		if (calc) {
			// With no width yet, the coming measure will run calculate. Otherwise a changed height
			// requests a layout and an unchanged one only redraws.
			if (getWidth() > 0) {
				final int th = aTmpHeight;

				calculate(getWidth());

				// Calculate new layout
				if (th != aTmpHeight)
					requestLayout();
				else
					invalidate();
			}
			// Cancels the start-time post; onDraw schedules it again while the broadcast is still
			// upcoming.
			removeCallbacks(aRequestLayoutRunnable);
		} else if (done) {
			invalidate();
			removeCallbacks(aRequestLayoutRunnable);
		}
	}

	@Override
	public int getMinimumWidthCompat() {
		return 0;
	}

	/**
	 * Box plus padding plus border: the collapsed height that hides title overflow and the button.
	 */
	@Override
	public int getMinimumHeightCompat() {
		return aBoxHeight + getPaddingTop() + getPaddingBottom() + aBorderHeight;
	}

	/**
	 * On press, checks whether the touch falls in the button zone, only before the end time. Up or
	 * cancel clears the hover but keeps the pressed flag, so performClick can still read it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final boolean hoverTemp = aButtonHovered;

		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			if (TimeUtil.getTimeInt() < aPinTimeEnd) {
				int buttonPadding = (int) (17 * getResources().getDisplayMetrics().density);
				int buffer = getHeight() - aBorderHeight;
				// The zone starts 17 dp below the box or 17 dp plus a button height above the
				// border, whichever is lower, and ends at the border.
				int buttonYMin = Math.max(aBoxHeight + getPaddingTop() + buttonPadding, buffer - buttonPadding - aButtonHeight);

				int y = (int) event.getY();

				if (y < buffer && y >= buttonYMin) {
					aButtonPressed = true;

					aButtonHovered = true;
				} else {
					aButtonPressed = false;

					aButtonHovered = false;
				}
			} else {
				aButtonPressed = false;

				aButtonHovered = false;
			}
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			aButtonHovered = false;
		}

		if (hoverTemp != aButtonHovered) postInvalidate();

		// The superclass turns the gesture into a performClick call.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		// Outside the button zone the click action is suppressed.
		if (aButtonPressed) return super.performClick();

		return false;
	}

	@SuppressWarnings("SameParameterValue")
	private void drawDebugLine(Canvas canvas, float x, float y, int color, int w, boolean horizontal) {
		if (x < 0 || y < 0) return;

		Paint p = new Paint(); {
			p.setColor(color);
		}
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		if (horizontal) {
			canvas.drawLine(x, y, getWidth(), y, p);
		} else {
			canvas.drawLine(x, y, x, getHeight(), p);
		}
		canvas.restore();
	}

	@Override
	public void onWatchItemSuccess(String s, ModificationResult modificationResult) {
		// The callback may arrive off the main thread, so it reposts itself to the view's thread
		// before touching the activity or the view.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
			post(new Runnable() {
				@Override
				public void run() {
					onWatchItemSuccess(s, modificationResult);
				}
			});
			return;
		}

		// the first reminder switches the alarms on
		if(getContext() instanceof AbstractPhoneKlackActivity) {
			((AbstractPhoneKlackActivity)getContext()).firstEnableAlarm(aPinBroadcastId);
		}
		// 'notify' button text (remembered yes/no)
		invalidate();
	}

	/**
	 * A failed change leaves the view as it is; the next draw reads the reminder state again.
	 */
	@Override
	public void onWatchItemFailure(String s, ModificationResult modificationResult) {
	}

}
