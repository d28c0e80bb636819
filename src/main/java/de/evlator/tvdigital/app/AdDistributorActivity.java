/*
 * Lazily creates ad views through AdsFactory and caches them by view type and slot, so a list that
 * asks again for the same slot gets the same view back. The cache maps each type to a long-keyed
 * map of views. detachAdViews only unhooks the views from their parents, while clearAds and
 * clearAllAds also destroy them and drop their entries. Ads are cleared whenever the activity
 * stops, or when a refresh finds ads disabled for subscribers, so later requests build new views
 * on demand. Subclasses supply per-slot advertising extras.
 */
package de.evlator.tvdigital.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.R;
import de.lorvanix.base.ui.IAdDistributor;
import de.lorvanix.base.ui.NoAnimationItemAnimator;
import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.AdHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class AdDistributorActivity
    extends AbstractPhoneKlackActivity
    implements IAdDistributor
{
  /**
   * Maps view type to a map from slot key to view. It stays null until the first getAdView call,
   * and every reader checks for that.
   */
  private SparseArray<LongSparseArray<View>> aAdViews;

  protected RecyclerView.ItemAnimator aItemAnimator;

  public AdDistributorActivity()
  {
  }

  @Override
  protected void onCreate(Bundle saInstanceState)
  {
    super.onCreate(saInstanceState);

    aItemAnimator = new NoAnimationItemAnimator();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    pokeAdItems();
  }

  @Override
  protected void onStop()
  {
    // Every stop destroys the cached views, so after a restart getAdView creates new ones.
    clearAllAds();

    super.onStop();
  }

  @Override
  public void onRefresh()
  {
    super.onRefresh();

    // subscribers see no ads
    AdsFactory.setEnabled(!hasSubscription());

    // When ads are off, the views already cached are destroyed so none remain.
    if (!AdsFactory.isEnabled())
      clearAllAds();
  }

  @Override
  public boolean hasAdViewAtPosition(int aType, int aPosition, int aSpecialIndex)
  {
    return (AdsFactory.hasAdViewAtPosition(aPosition, aType));
  }

  @Override
  public int getMaxHeightOfPlacement(int aType, int aPosition, int aSpecialIndex)
  {
    return (AdsFactory.getMaxHeightForPlacement(aPosition, aType));
  }

  @Override
  public View getAdView(int aType, int aPosition, boolean aFactoryOnly, int aSpecialIndex, View aView)
  {
    View lAdsView;
    // Das Genre ermitteln
    List<String> aKeywordsDefault = null;
    Intent lIntent = getIntent();
    // Keywords are set only when the intent carries a genre id other than -1 that resolves to a
    // genre with a non-empty clean name. A genre named X gives ["kw_category", X]; in every other
    // case the keywords stay null.
    if (lIntent != null)
    {
      int lGenreId = lIntent.getIntExtra("genre", -1);
      if (lGenreId != -1)
      {
        Genre lGenre = AbstractSession.getGenreById(lGenreId);
        if (lGenre != null)
        {
          String lGenreName = lGenre.getSingularNameClean();
          if (!TextUtils.isEmpty(lGenreName))
          {
            aKeywordsDefault = new ArrayList<>();
            aKeywordsDefault.add("kw_category");
            aKeywordsDefault.add(lGenreName);
          }
        }
      }
    }

    // Callers that don't ask for factory views get null, and nothing is cached.
    if (!aFactoryOnly)
      return (null);

    // a slot keeps its ad view until the ads are cleared
    if (aAdViews == null)
      aAdViews = new SparseArray<>();
    LongSparseArray<View> lViews = aAdViews.get(aType);
    if (lViews == null)
      aAdViews.put(aType, lViews = new LongSparseArray<>());
    // The special index goes in the high 32 bits and a non-negative position in the low bits.
    // Special index 1 and position 5 give 0x100000005, so the same position under different
    // special indexes caches separate views.
    long lKey = ((long) aSpecialIndex << 32) | aPosition;
    if (lViews.get(lKey) != null)
      return (lViews.get(lKey));

    String lClientStringExtension = getAdvertisingExtras(aSpecialIndex);
    // An empty extras string is passed on as null.
    String nameExtra = TextUtils.isEmpty(lClientStringExtension) ? null : lClientStringExtension;
    String pageIdentifier = getClass().getSimpleName();

    AdsExtraData.Companion.Settings lAdsExtraData = AdHelper.getAdsExtraDataSettings();
    lAdsExtraData.setSuppressDetach(true);
    lAdsExtraData.setViewType(aType);
    lAdsExtraData.setPosition(aPosition);
    lAdsExtraData.setNameExtra(nameExtra);
    lAdsExtraData.setParallaxFeatureEnabled(true);
    lAdsExtraData.setKeywordsDefault(aKeywordsDefault);
    lAdsExtraData.setPageIdentifier(pageIdentifier);


    // Only a non-null view is tagged and cached, so a failed creation is tried again on the next
    // request for that slot.
    lAdsView = AdsFactory.createView(this, aPosition, aType | 0x20000, null, new AdsExtraData(lAdsExtraData));
    if (lAdsView != null)
    {
      lAdsView.setTag(R.id.targeting_keywords_aatkit, aKeywordsDefault);
      lViews.put(lKey, lAdsView);
    }

    return (lAdsView);
  }

  @Override
  public void detachAdViews()
  {
    // The cache stays intact, so the same views can be added to a layout again later.
    for (int i = 0; aAdViews != null && i < aAdViews.size(); i++)
    {
      LongSparseArray<View> lViews = aAdViews.valueAt(i);
      for (int j = 0; j < lViews.size(); j++)
      {
        View lView = lViews.valueAt(j);
        if (lView.getParent() instanceof ViewGroup)
          ((ViewGroup) lView.getParent()).removeView(lView);
      }
    }
  }

  @Override
  public void clearAllAds()
  {
    // clearAds removes the type's entry, so taking index 0 on each pass empties the map; stepping
    // through indexes would skip entries as the map shrinks.
    while (aAdViews != null && aAdViews.size() > 0)
      clearAds(aAdViews.keyAt(0));
  }

  @Override
  public void clearAds(int aType)
  {
    LongSparseArray<View> lViews = aAdViews != null ? aAdViews.get(aType) : null;
    if (lViews == null)
      return;
    for (int j = 0; j < lViews.size(); j++)
    {
      View lView = lViews.valueAt(j);
      if (lView.getParent() instanceof ViewGroup)
        ((ViewGroup) lView.getParent()).removeView(lView);
      // Each view is removed from its parent before AdsFactory destroys it, and the whole type
      // entry is dropped afterwards.
      AdsFactory.onDestroyAd(lView);
    }
    aAdViews.remove(aType);
  }

  protected abstract String getAdvertisingExtras(int aSpecialIndex);
}
