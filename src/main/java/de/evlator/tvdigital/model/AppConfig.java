/*
 * Extends the base app configuration with values read from Firebase Remote Config. These are the
 * ad layer setting and the texts, image and product id of a special offer, all exposed through
 * getters.
 */
package de.evlator.tvdigital.model;

import android.text.TextUtils;

import de.evlator.gong.model.AbstractAppConfig;

public class AppConfig extends AbstractAppConfig
{
	private static final String TAG = "AppConfig";

	private boolean 		aShowSpecialOffer;
	private String			aSpecialOfferImage;
	private String          aSpecialOfferProductId;
	private String			aSpecialOfferTextLine1;
	private String			aSpecialOfferTextLine2;
	private String			aSpecialOfferTextButton;
	private String			aSpecialOfferHeadLine;

	@Override
	protected void readConfig()
	{
		super.readConfig();

		// Without a remote config instance, none of the offer fields are read and
		// isShowSpecialOffer stays false.
		if (aFirebaseRemoteConfig == null) return;

        readAdLayerConfig(aFirebaseRemoteConfig.getString("ad_layer_config"));

		readPaymentConfig();
	}

	private void readPaymentConfig()
	{
		aSpecialOfferImage       = aFirebaseRemoteConfig.getString("specialoffer_picture");
		aSpecialOfferProductId   = aFirebaseRemoteConfig.getString("specialoffer_productId");
		// The assignment inside the condition stores the raw value. A non-empty value then has
		// each literal backslash-n pair turned into a real line break.
		if (!TextUtils.isEmpty(aSpecialOfferTextLine1 = aFirebaseRemoteConfig.getString("specialoffer_text_line1")))
		{
			aSpecialOfferTextLine1  = aSpecialOfferTextLine1.replaceAll("\\\\n", "\n");
		}
		if (!TextUtils.isEmpty(aSpecialOfferTextLine2 = aFirebaseRemoteConfig.getString("specialoffer_text_line2")))
		{
			aSpecialOfferTextLine2  = aSpecialOfferTextLine2.replaceAll("\\\\n", "\n");
		}
		aSpecialOfferTextButton  = aFirebaseRemoteConfig.getString("specialoffer_text_button");
		aSpecialOfferHeadLine    = aFirebaseRemoteConfig.getString("specialoffer_headline");

		// Set whenever this method runs, whatever the fetched values are.
		aShowSpecialOffer = true;
	}

	public String getSpecialOfferImage()
	{
		return aSpecialOfferImage;
	}

	public String getSpecialOfferProductId()
	{
		return aSpecialOfferProductId;
	}

	public String getSpecialOfferTextLine1()
	{
		return aSpecialOfferTextLine1;
	}

	public String getSpecialOfferTextLine2()
	{
		return aSpecialOfferTextLine2;
	}

	public String getSpecialOfferTextButton()
	{
		return aSpecialOfferTextButton;
	}

	public String getSpecialOfferHeadLine()
	{
		return aSpecialOfferHeadLine;
	}

	public boolean isShowSpecialOffer()
	{
		return aShowSpecialOffer;
	}
}
