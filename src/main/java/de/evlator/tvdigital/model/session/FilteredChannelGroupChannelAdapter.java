/*
 * Wraps a ChannelGroupChannelAdapter and narrows it to channels whose lower-cased clean name
 * contains every word of a filter text. setFilterText splits, sorts and deduplicates the words and
 * returns early when they match the current set. Otherwise notifyDataSetChanged rebuilds aItems,
 * the parent positions of matching channels. While aItemLength is -1 every call passes straight to
 * the parent; otherwise each position is mapped through aItems first.
 */
package de.evlator.tvdigital.model.session;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.Channel;
import de.evlator.ui.util.WrappedAdapter;
import de.evlator.util.Helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FilteredChannelGroupChannelAdapter extends WrappedAdapter<Channel,ChannelGroupChannelAdapter> {

	private static final StringComparator	COMPARATOR	= new StringComparator();

	/**
	 * Only the first aItemLength entries are valid, because the array may keep spare capacity from
	 * growing.
	 */
	private int[]		aItems		= Helper.EMPTY_INT_ARRAY;
	/**
	 * Value -1 means unfiltered; 0 means a filter is set and nothing matched.
	 */
	private int			aItemLength	= -1;

	private String[]	aFilterTexts;

	public FilteredChannelGroupChannelAdapter() {}

	public FilteredChannelGroupChannelAdapter(final ChannelGroupChannelAdapter pParent) {
		super(pParent);
	}

	@Override
	public void notifyDataSetChanged() {
		if (aFilterTexts != null) {
			// Rebuilding starts from zero and reuses the existing array, overwriting the old
			// matches.
			aItemLength = 0;

			final int length = super.getCount();

			for (int i = 0; i < length; i++) {
				String name = super.getItem(i).getNameClean();
				// Channels with a null or empty name never match while a filter is set.
				if (name != null && name.length() > 0) {
					// German locale matches the lowering of the filter words in setFilterText, so
					// both sides are compared in the same form.
					name = name.toLowerCase(Locale.GERMAN);
					int count = 0;
					// Counts words found and stops at the first missing one; with words
					// {"hd","zdf"}, "zdf hd" reaches count 2 and matches, while "zdf" stops at 0.
					while (count < aFilterTexts.length) {
						if (name.indexOf(aFilterTexts[count]) != -1) {
							count++;
						} else {
							break;
						}
					}
					if (count == aFilterTexts.length) {
						aItems = Helper.growAligned(aItems, aItemLength + 1);
						aItems[aItemLength++] = i;
					}
				}
			}
		}

		// The parent is notified only after aItems is rebuilt, so observers read the new count.
		super.notifyDataSetChanged();
	}

	public int getRealPosition(final int pPosition) {
		// No bounds check: pPosition must be below getCount.
		return aItemLength != -1?aItems[pPosition]:pPosition;
	}

	@Override
	public int getCount() {
		return aItemLength != -1?aItemLength:super.getCount();
	}

	@Override
	public Channel getItem(final int pPosition) {
		return aItemLength != -1?super.getItem(aItems[pPosition]):super.getItem(pPosition);
	}

	@Override
	public long getItemId(final int pPosition) {
		return aItemLength != -1?super.getItemId(aItems[pPosition]):super.getItemId(pPosition);
	}

	@Override
	public int getItemViewType(final int pPosition) {
		return aItemLength != -1?super.getItemViewType(aItems[pPosition]):super.getItemViewType(pPosition);
	}

	@Override
	public View getPageView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		return aItemLength != -1?super.getPageView(aItems[pPosition], pConvertView, pParent):super.getPageView(pPosition, pConvertView, pParent);
	}

	@Override
	public View getView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		return aItemLength != -1?super.getView(aItems[pPosition], pConvertView, pParent):super.getView(pPosition, pConvertView, pParent);
	}

	@Override
	public View getDropDownView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		return aItemLength != -1?super.getDropDownView(aItems[pPosition], pConvertView, pParent):super.getDropDownView(pPosition, pConvertView, pParent);
	}

	public void setFilterText(final String pFilterText) {
		if (pFilterText == null) {
			if (aFilterTexts != null) {
				aFilterTexts = null;
				aItemLength = -1;
				notifyDataSetChanged();
			}
		} else {
			// A text of only spaces splits into no words and clears the filter, while an empty
			// text gives one empty word, which every non-empty name contains.
			final String[] filterTexts = pFilterText.toLowerCase(Locale.GERMAN).split(" +");
			if (filterTexts == null || filterTexts.length == 0) {
				if (aFilterTexts != null) {
					aFilterTexts = null;
					aItemLength = -1;
					notifyDataSetChanged();
				}
			} else {
				// Sorting places equal words next to each other for the duplicate pass and gives a
				// fixed order for comparison with aFilterTexts.
				Arrays.sort(filterTexts, COMPARATOR);

				// remove duplicates of the sorted words, moving the remaining ones forward
				int dups = 0;
				// Trace for ["a","a","b"]: at i=1 the duplicate is overwritten, giving
				// ["a","b","b"] with dups=1; i returns to 1, "b" differs from "a", and the loop
				// ends at i=2, leaving two valid words.
				for (int i = 1; i < filterTexts.length - dups; i++) {
					if (filterTexts[i].equals(filterTexts[i - 1])) {
						System.arraycopy(filterTexts, i + 1, filterTexts, i, (filterTexts.length - i - 1) - dups);
						dups++;
						i--;
					}
				}

				// Same words as the active filter means the same matches, so the rebuild is
				// skipped.
				if (aFilterTexts != null && aFilterTexts.length == (filterTexts.length - dups)) {
					int count = 0;
					while (count < aFilterTexts.length) {
						if (aFilterTexts[count].equals(filterTexts[count])) {
							count++;
						} else {
							break;
						}
					}
					if (count == aFilterTexts.length) {
						return;
					}
				}

				aFilterTexts = Helper.resize(filterTexts, filterTexts.length - dups);
				// Reset to -1 first; notifyDataSetChanged then sets it to 0 and refills the
				// matches for the new words.
				aItemLength = -1;
				notifyDataSetChanged();
			}
		}
	}

	private static class StringComparator implements Comparator<String> {

		/**
		 * Plain natural string order, used only to sort the filter words.
		 */
		public int compare(final String pLhs, final String pRhs) {
			return pLhs.compareTo(pRhs);
		}
	}
}
