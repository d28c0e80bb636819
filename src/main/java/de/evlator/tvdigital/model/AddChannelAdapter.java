/*
 * Adapter for the channels a user can still add: all main channels minus those in the session's
 * edited user group, sorted, with each row showing a logo, name and drag handle. Touching the
 * handle starts a drag that carries the channel id through the list's DragAdapter. The
 * ModifyAdapter methods add, remove and reorder ids in the private edit group. setMovingItem marks
 * the channel being dragged, whose row keeps its place but is made invisible, and refreshData
 * rebuilds the list from the session.
 */
package de.evlator.tvdigital.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdigital.model.session.Session;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.ui.util.AbstractImageTarget;

import java.util.Arrays;

public class AddChannelAdapter extends BaseAdapter implements IRefreshData, ModifyAdapter<Channel>
{
	/**
	 * Grayscale filter built only for tablets; on phones it stays null, so setColorFilter clears
	 * any filter.
	 */
	private ColorMatrixColorFilter  	aSaturationFilter;
	private Session                 	aSession;
	private EditChannelGroup        	aEditableAllChannelGroup;

	/**
	 * Id of the row hidden during a drag; -1 until setMovingItem changes it.
	 */
	private int           		aMovingId = -1;
	private boolean         	aIsTablet;

	public AddChannelAdapter(final Session pSession)
	{
		aSession = pSession;

		aIsTablet = AbstractApplication.isTabletApp(pSession.getContext());

		if (aIsTablet)
		{
			final ColorMatrix   lMatrix     = new ColorMatrix();
			lMatrix.setSaturation(0);
			aSaturationFilter = new ColorMatrixColorFilter(lMatrix);
		}

		refreshUserChannels();
	}

	@Override
	public void refreshData()
	{
		refreshUserChannels();
	}

	/**
	 * The group is created once and then refilled on each refresh, so the same instance is kept
	 * across refreshes.
	 */
	private void refreshUserChannels()
	{
		if (aEditableAllChannelGroup == null)
		{
			aEditableAllChannelGroup = EditChannelGroup.newInstance(-666);
		}
		aEditableAllChannelGroup.setChannels(ChannelGroup.ALL_MAIN.getChannels());
		final int[]  lUserChannels = aSession.getEditUserChannelGroup().getChannels();
		if (lUserChannels != null && lUserChannels.length > 0)
		{
			for (final int lUserChannelId : lUserChannels)
			{
				aEditableAllChannelGroup.removeChannel(lUserChannelId);
			}
		}

		// Liste nach Channel sortieren
		final int[]  lChannelIds = aEditableAllChannelGroup.getChannels();
		// Ids are mapped to Channel objects, sorted by Channel's natural ordering, and written
		// back in place into the array that getChannels returned.
		Channel lChannels[] = new Channel[lChannelIds.length];
		for (int i = 0; i < lChannelIds.length; i++)
		{
			lChannels[i] = AbstractSession.getChannelById(lChannelIds[i]);
		}
		Arrays.sort(lChannels);
		for (int i = 0; i < lChannels.length; i++)
		{
			lChannelIds[i] = lChannels[i].getId();
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return aEditableAllChannelGroup.getChannels().length;
	}

	@Override
	public Channel getItem(int pPosition)
	{
		return AbstractSession.getChannelById(aEditableAllChannelGroup.getChannels()[pPosition]);
	}

	@Override
	public long getItemId(int pPosition)
	{
		return aEditableAllChannelGroup.getChannels()[pPosition];
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent)
	{
		ViewHolder  lViewHolder;

		// Holder existiert??
		if (pConvertView == null)
		{
			LayoutInflater  lInflater = LayoutInflater.from(pParent.getContext());
			pConvertView                        = lInflater.inflate(R.layout.addchannel_item, pParent, false);

			lViewHolder          = new ViewHolder();
			lViewHolder.viewRoot = pConvertView;

			lViewHolder.viewImage   = (ScaleFitImageView) pConvertView.findViewById(de.lorvanix.base.R.id.item_image);
			lViewHolder.viewText    = (TextView) pConvertView.findViewById(de.lorvanix.base.R.id.item_channel);
			lViewHolder.viewIcon    = (ImageView) pConvertView.findViewById(de.lorvanix.base.R.id.item_dragsource);
			// The icon is tagged with its holder so the touch listener can find the row and the
			// channel id.
			lViewHolder.viewIcon.setTag(lViewHolder);

			if (lViewHolder.viewImage != null)
			{
				lViewHolder.viewImage.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
				{
					// revoke the channel image when the view is detached from the window
					@Override
					public void onViewDetachedFromWindow(View pView)
					{
						final ImageTarget lTarget = (ImageTarget) pView.getTag();

						if (lTarget != null)
						{
							lTarget.revoke();
							pView.setTag(null);
						}
					}
					@Override
					public void onViewAttachedToWindow(View pView) { }
				});
				lViewHolder.viewImage.setColorFilter(aSaturationFilter);
			}

			pConvertView.setTag(lViewHolder);
		}
		else
		{
			lViewHolder = (ViewHolder) pConvertView.getTag();
		}


		lViewHolder.viewIcon.setImageResource(R.drawable.ic_drag);
		// Handle setup is redone on every bind, since a recycled row may come from any position.
		lViewHolder.viewIcon.setOnTouchListener(aOnTouchDragListener);
		lViewHolder.viewIcon.setOnClickListener(null);
		lViewHolder.viewIcon.setClickable(false);
		lViewHolder.viewIcon.setAlpha(aIsTablet ? 0.42f : 0.6f);

		lViewHolder.viewText.setAlpha(0.45f);

		final Channel lItem = getItem(pPosition);

		lViewHolder.id = lItem.getId();

		// The channel being dragged keeps its slot in the list but is not drawn.
		if (aMovingId != lViewHolder.id)
		{
			pConvertView.setVisibility(View.VISIBLE);

			if (lViewHolder.viewImage != null)
			{
				ImageTarget lTarget = (ImageTarget) lViewHolder.viewImage.getTag();
				// A new image load starts only when the row has no target or its target is for
				// another channel. The old target is revoked first, so a late bitmap cannot land
				// in this view.
				if (lTarget == null || !lTarget.equals(null, lItem.getId()))
				{
					if (lTarget != null)
					{
						lTarget.revoke();
					}
					lTarget = new ImageTarget(lViewHolder.viewImage, lItem.getId());
					lViewHolder.viewImage.setTag(lTarget);
					lTarget.trigger();
				}
			}
			if (lViewHolder.text != lItem.getNameClean())
			{
				lViewHolder.text = lItem.getNameClean().toUpperCase();
				lViewHolder.viewText.setText(lViewHolder.text);
			}
		}
		else
		{
			pConvertView.setVisibility(View.INVISIBLE);
		}

		lViewHolder.viewImage.setAlpha(0.4f);

		return pConvertView;
	}

	@Override
	public boolean addItem(long pChannelId)
	{
		return aEditableAllChannelGroup.addChannel((int) pChannelId);
	}

	@Override
	public boolean addItem(Channel pChannel)
	{
		return (pChannel != null) && aEditableAllChannelGroup.addChannel(pChannel);
	}

	@Override
	public boolean removeItem(long pChannelId)
	{
		return aEditableAllChannelGroup.removeChannel((int) pChannelId);
	}

	@Override
	public boolean removeItem(Channel pChannel)
	{
		return (pChannel != null) && aEditableAllChannelGroup.removeChannel(pChannel);
	}

	@Override
	public boolean sortItem(long pChannelId, long pAfterChannelId)
	{
		// An after-id that does not fit a non-negative int makes the sort fail without touching
		// the group.
		final int lAfterChannelId = toIntPosition(pAfterChannelId);
		return lAfterChannelId != -1 && aEditableAllChannelGroup.sortChannel((int) pChannelId, lAfterChannelId);
	}

	@Override
	public boolean sortItem(Channel pChannel, long pAfterChannelId)
	{
		final int lAfterChannelId = toIntPosition(pAfterChannelId);
		return (pChannel != null) && lAfterChannelId != -1 && aEditableAllChannelGroup.sortChannel(pChannel, lAfterChannelId);
	}

	@Override
	public long getMovingItemId()
	{
		return aMovingId;
	}

	@Override
	public boolean setMovingItem(long pChannelId)
	{
		// Returns true only when the moving id changes; the long is narrowed to int before the
		// comparison.
		if ((int) pChannelId != aMovingId)
		{
			aMovingId = (int) pChannelId;
			return true;
		}
		return false;
	}

	@Override
	public boolean hasItem(long pChannelId)
	{
		return aEditableAllChannelGroup.hasChannel((int) pChannelId);
	}

	@Override
	public boolean isModifiable()
	{
		return true;
	}

	/**
	 * Keeps the value only if narrowing to int loses nothing and the result is not negative: 12
	 * gives 12, while -3 and 4294967296 give -1.
	 */
	private static int toIntPosition(long pPositionId)
	{
		final int lPositionId = (int) pPositionId;
		if (pPositionId == lPositionId && lPositionId >= 0) return lPositionId;
		return -1;
	}

	/**
	 * Starts a drag from the handle; the row's parent, the list, must carry a DragAdapter as its
	 * tag. The offsets center the drag image on the handle: a handle at left 300 with width 60
	 * gives x = -330. Returning false leaves the touch unconsumed.
	 */
	private View.OnTouchListener    aOnTouchDragListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View pView, MotionEvent pEvent)
		{
			final ViewHolder lHolder         = (ViewHolder) pView.getTag();
			final View       lDragSource     = (View) lHolder.viewRoot.getParent();
			final Object     lDragSourceView = lDragSource.getTag();

			if (lDragSourceView instanceof DragAdapter)
			{
				final DragData lDragData     = new ChannelDragData(lHolder.id);
				final View     lDragHandler  = lHolder.viewRoot;
				final Resources lResources   = lDragHandler.getResources();
				final int      lX            = -pView.getLeft() - pView.getWidth() / 2;
				final int      lY            = -pView.getHeight() / 2;

				((DragAdapter) lDragSourceView).startDrag(lDragData, lDragHandler, pEvent,
						DragDrawableBuilder.build(((ViewGroup) lDragHandler).getChildAt(0), false, lResources.getColor(R.color.add_channel_bg)),
						lX, lY);
			}

			return false;
		}
	};

	/**
	 * Per-row cache of the views plus the bound channel id and uppercase name.
	 */
	private static class ViewHolder
	{
		int                 id;
		String              text;

		View                viewRoot;
		ScaleFitImageView   viewImage;
		TextView            viewText;
		ImageView           viewIcon;
	}

	/**
	 * Image load bound to one view. The view's tag names the current target, and a target that is
	 * no longer that tag drops its result.
	 */
	static class ImageTarget extends AbstractImageTarget
	{
		private final ScaleFitImageView     imageView;

		protected ImageTarget(ScaleFitImageView imageView, int pChannelId)
		{
			super(imageView.getContext(), null, null, pChannelId, 0, null);
			this.imageView = imageView;
		}

		@Override
		protected void onChannelBitmap(Bitmap pBitmap, boolean pNew)
		{
			// The row was rebound to another channel in the meantime, so this bitmap is discarded
			// and the load released.
			if (imageView.getTag() != this)
			{
				revoke();
				return ;
			}
			imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), pBitmap));
		}

		@Override
		protected void onRevokeBitmap()
		{
			// Only the current target may clear the image, so a stale revoke cannot blank a newer
			// logo.
			if (imageView.getTag() != this) return ;
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * Drag payload that supports only type 1, whose data is the channel id boxed as an Integer;
	 * any other type yields null.
	 */
	public static class ChannelDragData implements DragData
	{
		private int id;

		public ChannelDragData(int pChannelId)
		{
			id = pChannelId;
		}

		@Override
		public boolean hasType(int pType)
		{
			return (1 == pType);
		}

		@Override
		public Object getData(int pType)
		{
			return (1 == pType) ? id : null;
		}
	}
}
