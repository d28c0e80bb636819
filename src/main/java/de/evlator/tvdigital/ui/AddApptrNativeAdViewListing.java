/*
 * Holds a native ad row in a listing: after inflation it looks up its image, title, text, badge
 * and interaction children and tags itself with native_ad_view. On attach, or on the first draw
 * after a detach, attach() walks up the parents to the row with id bc_list_row_ad and uses the
 * ad_image view found under that row's parent as a second image target. It then loads aImageUrl
 * into both image views with Picasso when the URL is not empty. Detaching cancels those loads and
 * clears their drawables. Measuring hides this view's own image and shadow while the container
 * image is visible and stretches an AT_MOST width to its full size.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.R;
import com.squareup.picasso.Picasso;

public class AddApptrNativeAdViewListing extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private ImageView aViewImage;
    private View aViewImageShadow;
    private TextView aViewTitle;
    private TextView aViewTextTop;
    private TextView aViewTextBottom;
    private ImageView aViewBadge;
    private Button aViewForInteraction;
    private ViewGroup aViewFrameBadge2;
    /**
     * The image view of the surrounding ad row, set by attach(); it is null until then and set
     * back to null on detach.
     */
    private ImageView aViewContainerImage;

    private TextView aDebugTextView;
    /**
     * Set by attach() and cleared on detach, so onDraw() repeats the lookup and loading after a
     * reattach.
     */
    private boolean aWindowAttachSeen;

    private String aImageUrl;
    private String aPinTitle;
    private String aPinTextTop;
    private String aPinTextBottom;

    public AddApptrNativeAdViewListing(Context context) {
        this(context, null);
    }

    public AddApptrNativeAdViewListing(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddApptrNativeAdViewListing(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * defStyleRes is not passed on; only attrs and defStyle reach FrameLayout.
     */
    public AddApptrNativeAdViewListing(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View v;
        // The image and title ids come from com.facebook.R and the rest from the app's R classes.
        // The instanceof checks leave a field null when the view is missing or has another type.
        v = findViewById(R.id.image);
        if (v instanceof ImageView) {
            aViewImage = (ImageView) v;
        }
        aViewImageShadow = findViewById(de.lorvanix.tvdigital.R.id.image_shadow);

        v = findViewById(R.id.title);
        if (v instanceof TextView) {
            aViewTitle = (TextView) v;
        }
        v = findViewById(de.lorvanix.base.R.id.text_top);
        if (v instanceof TextView) {
            aViewTextTop = (TextView) v;
        }
        v = findViewById(de.lorvanix.tvdigital.R.id.text_bottom);
        if (v instanceof TextView) {
            aViewTextBottom = (TextView) v;
        }
        v = findViewById(de.lorvanix.tvdigital.R.id.image_badge);
        if (v instanceof ImageView) {
            aViewBadge = (ImageView) v;
        }
        // Unlike the checked lookups above, this one has no type check, so the view with this id
        // must be a Button.
        aViewForInteraction = findViewById(de.lorvanix.tvdigital.R.id.view_interaction);
        aViewFrameBadge2 = findViewById(de.lorvanix.tvdigital.R.id.frame_badge_2);

        aDebugTextView = findViewById(de.lorvanix.tvdigital.R.id.debug_text);

        setTag(de.lorvanix.tvdigital.R.id.native_ad_view, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        aWindowAttachSeen = false;

        // The container image's load is cancelled and its drawable cleared only when a URL was
        // set. The reference is then dropped so the next attach() looks the view up again.
        if (aViewContainerImage != null) {
            if (!TextUtils.isEmpty(aImageUrl)) {
                final Picasso picasso = Picasso.get();
                picasso.cancelRequest(aViewContainerImage);
                aViewContainerImage.setImageDrawable(null);
            }
            aViewContainerImage = null;
        }

        if (aViewImage != null) {
            if (!TextUtils.isEmpty(aImageUrl)) {
                final Picasso picasso = Picasso.get();
                picasso.cancelRequest(aViewImage);
                aViewImage.setImageDrawable(null);
            }
        }

        getParent();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // If attach() has not run since the last detach, it runs here before drawing continues.
        if (!aWindowAttachSeen) {
            attach();
        }

        pinSponsoredMarker();
    }

    private void attach() {
        aWindowAttachSeen = true;

        // find the image of the surrounding ad row
        {
            // Stops at the first ancestor whose id is bc_list_row_ad. ad_image is searched from
            // that row's parent, so it can sit beside the row; without such an ancestor, the
            // container image stays null.
            ViewParent parent = getParent();
            while (parent != null) {
                if ((parent instanceof View) && (((View) parent).getId() == de.lorvanix.tvdigital.R.id.bc_list_row_ad)) {
                    final ViewParent gp = parent.getParent();
                    if (gp != null) {
                        final View v = ((View) gp).findViewById(de.lorvanix.tvdigital.R.id.ad_image);
                        if (v instanceof ImageView) {
                            aViewContainerImage = (ImageView) v;
                        }
                    }
                    break;
                }

                parent = parent.getParent();
            }
        }

        // load up to 2 images
        if (!TextUtils.isEmpty(aImageUrl)) {
            // Each target gets its own request without the fade-in.
            Picasso p = Picasso.get();

            if (aViewImage != null) {
                p.load(aImageUrl).noFade().into(aViewImage);
            }
            if (aViewContainerImage != null) {
                p.load(aImageUrl).noFade().into(aViewContainerImage);
            }
        }

        getParent();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attach();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // container image shown by parent?
        if (aViewContainerImage != null) {
            // Exactly one image shows: this view's image and shadow appear only while the
            // container image is GONE or absent.
            if (aViewContainerImage.getVisibility() == GONE) {
                if (aViewImage != null) {
                    aViewImage.setVisibility(VISIBLE);
                }
                if (aViewImageShadow != null) {
                    aViewImageShadow.setVisibility(VISIBLE);
                }
            } else {
                if (aViewImage != null) {
                    aViewImage.setVisibility(GONE);
                }
                if (aViewImageShadow != null) {
                    aViewImageShadow.setVisibility(GONE);
                }
            }
        } else {
            if (aViewImage != null) {
                aViewImage.setVisibility(VISIBLE);
            }
            if (aViewImageShadow != null) {
                aViewImageShadow.setVisibility(VISIBLE);
            }
        }

        // take the full available width
        int spec = widthMeasureSpec;
        // An AT_MOST width becomes EXACTLY at the same size, for example AT_MOST 720 becomes
        // EXACTLY 720; EXACTLY and UNSPECIFIED specs pass through unchanged.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                spec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }

        pinSponsoredMarker();

        super.onMeasure(spec, heightMeasureSpec);
    }

    /**
     * Cancels both image loads, clears the texts and their pinned copies, hides the bottom text,
     * forgets the URL and empties the second badge frame.
     */
    private void reset() {
        if (aViewImage != null) {
            final Picasso picasso = Picasso.get();
            picasso.cancelRequest(aViewImage);
            aViewImage.setImageDrawable(null);
        }

        if (aViewContainerImage != null) {
            final Picasso picasso = Picasso.get();
            picasso.cancelRequest(aViewContainerImage);
            aViewContainerImage.setImageDrawable(null);
        }

        if (aViewTextTop != null) {
            aPinTextTop = null;
            aViewTextTop.setText(null);
        }

        if (aViewTitle != null) {
            aPinTitle = null;
            aViewTitle.setText(null);
        }

        if (aViewTextBottom != null) {
            aPinTextBottom = null;
            aViewTextBottom.setText(null);
            aViewTextBottom.setVisibility(GONE);
        }

        aImageUrl = null;

        if (aViewFrameBadge2 != null) {
            aViewFrameBadge2.removeAllViews();
        }

        if (aViewForInteraction != null) {
            // INVISIBLE hides the interaction view but keeps its space in the layout, unlike GONE.
            aViewForInteraction.setVisibility(INVISIBLE);
        }

        if (aDebugTextView != null) {
            aDebugTextView.setText(null);
        }
    }

    @Override
    public void onGlobalLayout() {
        pinSponsoredMarker();
    }

    private void pinSponsoredMarker() {
    }
}
