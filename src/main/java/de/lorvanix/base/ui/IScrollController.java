package de.lorvanix.base.ui;

/**
 * A list page whose vertical scroll is kept in step with its sibling pages.
 */
public interface IScrollController
{
	/**
	 * Brings the page to the shared offset y; dy is the distance moved since the last sync, or -1
	 * for an absolute jump.
	 */
	public void scrollRecyclerView(int y, int dy);

	public void scrollToTop();
}
