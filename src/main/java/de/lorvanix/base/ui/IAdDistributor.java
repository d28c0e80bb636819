package de.lorvanix.base.ui;

import android.view.View;

import java.util.List;

/**
 * Implemented by the activity that hands out ad views to its lists. aType is the ads library's
 * listing type (program, search, highlights, ...), aPosition the index in the listing counted in
 * content items, aSpecialIndex a hint of the list (e.g. the pager page it lives on).
 */
public interface IAdDistributor
{
	public boolean hasAdViewAtPosition(int aType, int aPosition, int aSpecialIndex);

	public int getMaxHeightOfPlacement(int aType, int aPosition, int aSpecialIndex);

	/**
	 * Returns the ad view for a slot, or null. With aFactoryOnly only views made by the ads
	 * factory are returned; aView is a view formerly returned for that slot, which may be reused.
	 */
	public View getAdView(int aType, int aPosition, boolean aFactoryOnly, int aSpecialIndex, View aView);

	/**
	 * Takes the ad views out of the lists they are shown in (they stay alive).
	 */
	public void detachAdViews();

	public void clearAllAds();

	public void clearAds(int aType);

	/**
	 * Asks the lists to (re)request their ad items.
	 */
	public void pokeAdItems();

	/**
	 * Targeting keywords for the ads of the current screen, or null.
	 */
	public List<String> getAdKeywords();
}
