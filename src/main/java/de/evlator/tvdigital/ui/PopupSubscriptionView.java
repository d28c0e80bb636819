/*
 * Builds the subscription overlay. The constructor inflates the popup layout and fills
 * container_01 with a payment layout. It also wires the FAQ, contact and magazine buttons to one
 * shared click handler. updatePaymentContainer picks one of two layouts: the static one, whose
 * images depend on whether the user has a subscription, or the campaign one, filled from
 * AppConfig. It reuses the current child when that child already has the right id. Every click
 * handler reads aClickListener at click time, so the listener can be set after construction.
 * Campaign images load through Picasso, keyed by a URL kept as the view's tag, or through an
 * ImageTarget tracked in aImageTarget and aViewImage.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.lorvanix.tvdigital.R;
import de.evlator.tvdigital.app.Application;
import de.evlator.tvdigital.model.AppConfig;
import de.evlator.ui.FrameLayout;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.AbstractImageTarget;

/**
 * Subscriptions Overlay Auswahl
 *
 */
public class PopupSubscriptionView extends FrameLayout {

    /**
     * @see #setOnSubscriptionClickListener
     */
    public static interface SubscriptionClickListener {

        /**
         * Clicked on a subscription offer
         */
        void onClickedSubscriptionMonthly();

        void trackMePlease(String trackingCode);

        /**
         * Clicked on {@link R.id#btn_subscription_contact_support}
         */
        void onClickedContact();

        /**
         * Clicked on {@link R.id#btn_subscription_faq}
         */
        void onClickedFAQ();

        /**
         * Clicked on {@link R.id#btn_subscription_abo_magazine}
         */
        void onClickedAboMagazine();

    }

    /**
     * Erzeugt eine Instanz vom Typ {@link PopupSubscriptionView}.
     */
    public PopupSubscriptionView(Context pContext) {
        // Chains to the three-argument constructor with no attributes and style 0, so every
        // construction path ends in the same inflation and wiring.
        this(pContext, null);
    }

    /**
     * @see #PopupSubscriptionView(Context)
     */
    public PopupSubscriptionView(Context pContext, AttributeSet pAttrs) {
        this(pContext, pAttrs, 0);
    }

    /**
     * @see #PopupSubscriptionView(Context)
     */
    public PopupSubscriptionView(Context pContext,
            AttributeSet pAttrs,
            int pStyleRes) {
        super(pContext, pAttrs, pStyleRes);

        // The popup layout must be inflated into this view first, because updatePaymentContainer
        // and the findViewById calls below look up container_01 and the buttons inside it.
        inflate(getContext(), R.layout.popup_payment, this);
        updatePaymentContainer();

        // One listener serves the three link buttons and dispatches on the view id. Clicks are
        // dropped while no SubscriptionClickListener is set or the view has no id, and an unknown
        // id falls through to the default case.
        final OnClickListener pLinkClickListener = new OnClickListener() {

            @Override
            public void onClick(View pView) {
                if (aClickListener == null
                        || pView == null
                        || pView.getId() == -1) return;

                switch (pView.getId()) {
                    case R.id.btn_subscription_faq:
                        aClickListener.onClickedFAQ();
                        break;

                    case R.id.btn_subscription_contact_support:
                        aClickListener.onClickedContact();
                        break;

                    case R.id.btn_subscription_abo_magazine:
                        aClickListener.onClickedAboMagazine();
                        break;

                    default:
                        break;
                }
            }
        };

        // Each button is optional in the layout, so a missing id is skipped instead of failing.
        View pButton = findViewById(R.id.btn_subscription_faq);
        if (pButton != null) pButton.setOnClickListener(pLinkClickListener);

        pButton = findViewById(R.id.btn_subscription_contact_support);
        if (pButton != null) pButton.setOnClickListener(pLinkClickListener);

        pButton = findViewById(R.id.btn_subscription_abo_magazine);
        if (pButton != null) pButton.setOnClickListener(pLinkClickListener);
    }

    /**
     * Image view the current ImageTarget draws into; it is set only in the campaign branch and
     * read back in the target's callbacks.
     */
    private ScaleFitImageView aViewImage;

    /**
     * The only target whose bitmap and revoke callbacks still touch aViewImage; replacing or
     * clearing it makes the previous target's callbacks do nothing.
     */
    private ImageTarget aImageTarget;

    /**
     * Fills container_01 with the payment layout that matches the current configuration and
     * subscription state, and attaches click handling to its offer images. Does nothing if the
     * container is missing.
     */
    private void updatePaymentContainer() {
        View pPaymentLayout;
        TextView pText;
        // subscribers see the active subscription images and the offer buttons get no click handling
        final boolean pBool = Application.getInstance().hasSubscription();
        // the dynamic campaign layout is disabled
        final boolean pDynamicCampaign = false;

        final ViewGroup pPaymentContainer = (ViewGroup) findViewById(R.id.container_01);

        if (pPaymentContainer != null) {
            final Context pContext = pPaymentContainer.getContext();
            final AppConfig pAppConfig = (AppConfig) AppConfig.getInstance();
            Application.getInstance();

            View pSubTestButton = null;
            View pSubMonButton = null;

            // The campaign layout is used only when a config exists, the config asks for the
            // special offer and pDynamicCampaign is true; every other case falls to the static
            // layout.
            if (pAppConfig == null
                            || !pAppConfig.isShowSpecialOffer()
                            || !pDynamicCampaign) {
                // --- Abo --

                pPaymentLayout = pPaymentContainer.getChildCount() > 0 ? pPaymentContainer.getChildAt(0) : null;
                // Only the first child is inspected. If it already has the static layout id it is
                // reused, so repeated calls neither re-inflate nor reset its views.
                if (pPaymentLayout == null || pPaymentLayout.getId() != R.id.sub_fragment_payment_static) {
                    // switch to static
                    pPaymentContainer.removeAllViewsInLayout();
                    // With attachToRoot true, inflate returns the container itself rather than the
                    // new child, so the lookups below search the whole container. On the next call
                    // getChildAt(0) yields the inflated child, whose id is then compared.
                    pPaymentLayout = LayoutInflater.from(pContext).inflate(R.layout.sub_fragment_payment_static, pPaymentContainer, true);
                }

                // Either image may be absent from the layout; the instanceof checks and the null
                // checks at the end of the method cover that.
                pSubTestButton = pPaymentLayout.findViewById(R.id.image_btn_sub_test);
                pSubMonButton = pPaymentLayout.findViewById(R.id.image_btn_sub_monthly);

                // With pBool true (subscribed), the active-subscription images are shown instead of
                // the offer buttons.
                if (pSubMonButton instanceof ScaleFitImageView) {
                    ((ScaleFitImageView) pSubMonButton).setImageDrawable(
                            getResources().getDrawable(pBool ? R.drawable.image_active_sub :
                                    R.drawable.image_btn_sub_monthly));
                }
                if (pSubTestButton instanceof ImageView) {
                    ((ImageView) pSubTestButton).setImageResource(pBool ? R.drawable.image_active_sub_hint :
                            R.drawable.image_btn_sub_test);
                }

            } else {
                // --- Dynamische Campaign ---

                pPaymentLayout = pPaymentContainer.getChildCount() > 0 ? pPaymentContainer.getChildAt(0) : null;
                // Same reuse rule as the static case, keyed on the dynamic layout id.
                if (pPaymentLayout == null || pPaymentLayout.getId() != R.id.sub_fragment_payment_dynamic_ng) {
                    // switch to dynamic
                    pPaymentContainer.removeAllViewsInLayout();
                    // Inflating without attaching returns the child itself, which is then added,
                    // so pPaymentLayout here is the campaign layout and not the container.
                    pPaymentLayout = LayoutInflater.from(pContext).inflate(R.layout.sub_fragment_payment_dynamic_ng, pPaymentContainer, false);
                    pPaymentContainer.addView(pPaymentLayout);
                }
                // pAppConfig cannot be null in this branch, because a null config makes the branch
                // condition above choose the static layout.
                pText = (TextView) pPaymentLayout.findViewById(R.id.text_info_header);
                if (pText != null) pText.setText(pAppConfig.getSpecialOfferHeadLine());
                pText = (TextView) pPaymentLayout.findViewById(R.id.text_info_description);
                if (pText != null) pText.setText(pAppConfig.getSpecialOfferTextLine1());
                pText = (TextView) pPaymentLayout.findViewById(R.id.text_info_hint);
                if (pText != null) pText.setText(pAppConfig.getSpecialOfferTextLine2());
                pText = (TextView) pPaymentLayout.findViewById(R.id.btn_dynamic_sub);
                if (pText != null) {
                    pText.setText(pAppConfig.getSpecialOfferTextButton());
                    // Clicks on the campaign button are reported as onClickedSubscriptionMonthly,
                    // but only while a listener is set.
                    pText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View pView) {
                            pAppConfig.getSpecialOfferProductId();
                            if (aClickListener != null) {
                                aClickListener.onClickedSubscriptionMonthly();
                            }
                        }
                    });
                }

                // Campaign Image
                pSubTestButton = pPaymentLayout.findViewById(R.id.image_btn_sub_test);

                // The tag holds the URL last loaded into the view. Nothing is reloaded while it
                // equals the configured image URL, and TextUtils.equals counts two nulls as equal.
                if (pSubTestButton instanceof ImageView) {
                    final String pCurrentImageUrl = (String) pSubTestButton.getTag();
                    final String pNewImageUrl = pAppConfig.getSpecialOfferImage();
                    Picasso pPicasso = Picasso.get();
                    if (!TextUtils.equals(pNewImageUrl, pCurrentImageUrl)) {

                        // remove old
                        if (!TextUtils.isEmpty(pCurrentImageUrl)) {
                            // The pending Picasso request is cancelled before the tag and drawable
                            // are cleared, so a late result for the old URL cannot replace the new
                            // image.
                            pPicasso.cancelRequest((ImageView) pSubTestButton);
                            pSubTestButton.setTag(null);
                            ((ImageView) pSubTestButton).setImageDrawable(null);
                        }

                        // An empty or null new URL leaves the view blank with no tag, so a later
                        // non-empty URL differs and triggers a load.
                        if (!TextUtils.isEmpty(pNewImageUrl)) {
                            pPicasso.load(pNewImageUrl).
                                    noFade().into((ImageView) pSubTestButton);
                            pSubTestButton.setTag(pNewImageUrl);
                            ViewCompat.postInvalidateOnAnimation(pSubTestButton);
                            pPaymentLayout.requestLayout();
                        }
                    }
                } else if (pSubTestButton instanceof ScaleFitImageView) {
                    // Remembered for the ImageTarget callbacks, which draw into aViewImage rather
                    // than into the view passed to their constructor.
                    aViewImage = (ScaleFitImageView) pSubTestButton;
                    // set new campaign tag to imageview (it's a target)
                    String pNewCampaignUrl = pAppConfig.getSpecialOfferImage();

                    // A new target is made only when none exists or when equals(pNewCampaignUrl,
                    // 0) returns false for the current one.
                    if (aImageTarget == null
                            || !aImageTarget.equals(pNewCampaignUrl, 0)) {

                        if (aImageTarget != null) {
                            // The old target is revoked and dropped before a replacement is built,
                            // so its late callbacks fail the aImageTarget == this check.
                            aImageTarget.revoke();
                            aImageTarget = null;
                        }

                        if (!TextUtils.isEmpty(pNewCampaignUrl)) {
                            // re-initialize before new request
                            AbstractImageTarget.ChannelCropTransformation pCropper = new AbstractImageTarget.ChannelCropTransformation();
                            // trigger starts the request; results come back through onImageBitmap.
                            aImageTarget = new ImageTarget(pContext, aViewImage, pNewCampaignUrl, pCropper);
                            aImageTarget.trigger();
                        }
                    }
                }

                // the campaign layout gets no click handling on its images
                pSubTestButton = null;
            }
            // For subscribers the click listener is set to null, which also removes one set by an
            // earlier call. Otherwise a click reports onClickedSubscriptionMonthly.
            if (pSubMonButton != null)
                pSubMonButton.setOnClickListener(pBool ? null : new OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        if (aClickListener != null) aClickListener.onClickedSubscriptionMonthly();
                    }
                });
            // The test image follows the same subscriber rule as the monthly button.
            if (pSubTestButton != null)
                pSubTestButton.setOnClickListener(pBool ? null : new OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        if (aClickListener != null) aClickListener.onClickedSubscriptionMonthly();
                    }
                });
        }
    }

    /**
     * @param pListener Listener für die Klicks im Subscriptions Overlay.
     */
    public void setOnSubscriptionClickListener(SubscriptionClickListener pListener) {
        // Replaces any earlier listener. Null is allowed and makes every click handler in this
        // view do nothing.
        aClickListener = pListener;
    }

    private SubscriptionClickListener aClickListener;

    /**
     * Image target bound to this view's aImageTarget and aViewImage fields; each callback acts
     * only while this instance is still the current target.
     */
    private class ImageTarget extends AbstractImageTarget {

        ImageTarget(Context pContext, ScaleFitImageView pImage, String pChannelUrl, Transformation pTransmation) {
            super(pContext, pChannelUrl, pTransmation, 0, 0, null);

        }

        @Override
        protected void onImageBitmap(final Bitmap bitmap, final boolean memory) {
            // Bitmaps arriving for a target that has since been replaced are ignored.
            if (aImageTarget == this) {
                final ScaleFitImageView pImage = aViewImage;

                if (pImage != null) {
                    // Off the main thread the call is reposted to the view's queue and run again.
                    // That repeats the current-target check on the main thread before the bitmap
                    // is set.
                    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                        pImage.post(new Runnable() {
                            @Override
                            public void run() {
                                onImageBitmap(bitmap, memory);
                            }
                        });
                    } else {
                        pImage.setImageBitmap(bitmap);
                    }
                }
            }
        }

        @Override
        protected void onChannelBitmap(Bitmap pBitmap, boolean pMemory) {
        }

        @Override
        protected void onRevokeBitmap() {
            // Clears the image only while this target is still aImageTarget.
            if (aImageTarget == this) {
                final ScaleFitImageView pImage = aViewImage;

                if (pImage != null) {
                    pImage.setImageBitmap(null);
                }
            }
        }


    }

}
