/*
 * Replaces RecyclerView's animations with instant completion. Each animate call reports its holder
 * finished at once and returns false, which tells RecyclerView that no runPendingAnimations pass
 * is needed. That is why the run, end and isRunning methods have nothing to do and isRunning
 * always answers false.
 */
package de.lorvanix.base.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An item animator that does not animate: every change is applied at once and reported finished,
 * so rows never fade or move (ad rows keep their place while the list updates).
 */
public class NoAnimationItemAnimator extends RecyclerView.ItemAnimator
{
	public NoAnimationItemAnimator()
	{
	}

	@Override
	public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo)
	{
		// Reporting the holder finished right away is what lets RecyclerView treat it as no longer
		// animating and recycle or keep it at once.
		dispatchAnimationFinished(viewHolder);
		return false;
	}

	@Override
	public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo)
	{
		dispatchAnimationFinished(viewHolder);
		return false;
	}

	@Override
	public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo)
	{
		dispatchAnimationFinished(viewHolder);
		return false;
	}

	@Override
	public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo)
	{
		dispatchAnimationFinished(oldHolder);
		// When a change rebinds the same holder in place, old and new are one object, so it is
		// reported finished only once.
		if (newHolder != oldHolder)
		{
			dispatchAnimationFinished(newHolder);
		}
		return false;
	}

	@Override
	public void runPendingAnimations()
	{
	}

	@Override
	public void endAnimation(@NonNull RecyclerView.ViewHolder item)
	{
	}

	@Override
	public void endAnimations()
	{
	}

	@Override
	public boolean isRunning()
	{
		return false;
	}
}
