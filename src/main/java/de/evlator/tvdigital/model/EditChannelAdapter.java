/*
 * Backs a channel-editing list in three modes. DND and DEL list the user's editable channel group
 * in its order, and ADD lists the main channels not yet in that group. Each row's icon switches
 * per mode between a drag handle, an add button and a delete button. The drag handle starts a drag
 * through the DragAdapter stored on the list's tag, and the buttons edit the group directly and
 * then notify EditChannelsActivity2. The ModifyAdapter methods change the same group and send an
 * analytics event on success. The ADD list is cached until onChanged() clears it.
 */
package de.evlator.tvdigital.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdigital.app.Application;
import de.evlator.tvdigital.app.EditChannelsActivity2;
import de.evlator.tvdigital.model.session.Session;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.util.Helper;

public class EditChannelAdapter extends BaseAdapter implements ModifyAdapter<Channel> {
	private Mode aMode;
	/**
	 * -1 means no row is being dragged. The row with this id is drawn invisible while it moves.
	 */
	private int aMovingId = -1;
	private Activity aActivity;
	private boolean aIsInAddMode;

	private EditChannelGroup aUserChannelGroup;
	private Session aSession;
	/**
	 * Cached ADD-mode channel ids; null means they are recomputed on next access.
	 */
	private int[] aFiltered = null;

	public enum Mode {
		DND,
		ADD,
		DEL
	}

	public EditChannelAdapter(Activity aActivity, Session aSession) {
		aMode = Mode.DND;
		this.aSession = aSession;
		this.aActivity = aActivity;

		aUserChannelGroup = aSession.getEditUserChannelGroup();
	}

	public void setIsInAddMode(boolean aIsInAddMode) {
		if (this.aIsInAddMode != aIsInAddMode) {
			this.aIsInAddMode = aIsInAddMode;

			notifyDataSetChanged();
		}
	}

	public void onChanged() {
		aUserChannelGroup = aSession.getEditUserChannelGroup();

		aFiltered = null;

		notifyDataSetChanged();
	}

	/**
	 * Keeps the order of ALL_MAIN and drops ids present in the user group. For example, all
	 * [1,2,3,4] and user [3,1] give [2,4].
	 */
	private int[] getFilteredItems() {
		if (aFiltered == null) {
			final int[] allChannels = ChannelGroup.ALL_MAIN.getChannels();
			final int[] userChannels = aUserChannelGroup.getChannels();
			final int[] items = new int[allChannels.length];
			int i = 0, j = 0;

			outer:
			for (; i < allChannels.length; ++i) {
				for (int k = 0, channelId = allChannels[i]; k < userChannels.length; ++k) {
					if (userChannels[k] == channelId) {
						continue outer;
					}
				}

				items[j++] = allChannels[i];
			}

			aFiltered = Helper.resize(items, j);
		}

		return aFiltered;
	}

	@Override
	public int getCount() {
		// In ADD mode positions index the filtered list, and otherwise they index the user group.
		// getItem and getItemId follow the same rule, so all three agree on the mode.
		return aMode == Mode.ADD ? getFilteredItems().length : aUserChannelGroup.getChannels().length;
	}

	@Override
	public Channel getItem(int aPosition) {
		return AbstractSession.getChannelById(aMode == Mode.ADD ? getFilteredItems()[aPosition] : aUserChannelGroup.getChannels()[aPosition]);
	}

	@Override
	public long getItemId(int aPosition) {
		// The item id is the channel id itself.
		return aMode == Mode.ADD ? getFilteredItems()[aPosition] : aUserChannelGroup.getChannels()[aPosition];
	}

	private static class ViewHolder {
		int id;
		View viewRoot;
		ScaleFitImageView viewImage;
		TextView viewText;
		ImageView viewIcon;
		String text;
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {

		// The holder lives in the row's tag. The icon is tagged with it too, so the listeners can
		// find the row's channel id.
		final ViewHolder holder = aConvertView == null ? new ViewHolder() : (ViewHolder)aConvertView.getTag();

		if (aConvertView == null) {
			aConvertView = LayoutInflater.from(aParent.getContext()).inflate(R.layout.editchannel_item, aParent, false);

			holder.viewRoot = aConvertView;
			holder.viewImage = (ScaleFitImageView)aConvertView.findViewById(de.lorvanix.base.R.id.item_image);
			holder.viewText = (TextView)aConvertView.findViewById(de.lorvanix.base.R.id.item_channel);
			holder.viewIcon = (ImageView)aConvertView.findViewById(de.lorvanix.base.R.id.item_dragsource);
			holder.viewIcon.setTag(holder);

			aConvertView.setTag(holder);
		}

		// The DEL and DND branches replace both the touch and the click listener, so a recycled
		// row does not keep the previous mode's handler.
		if (aMode == Mode.ADD) {
			holder.viewIcon.setImageResource(R.drawable.ic_add);
			holder.viewIcon.setOnTouchListener(null);
			holder.viewIcon.setOnClickListener(aOnAddClickListener);
			holder.viewIcon.setClickable(true);
		} else if (aMode == Mode.DEL) {
			holder.viewIcon.setImageResource(R.drawable.btn_delete_channel_3);
			holder.viewIcon.setOnTouchListener(null);
			holder.viewIcon.setOnClickListener(aOnDelClickListener);
			holder.viewIcon.setClickable(true);
			holder.viewIcon.setAlpha(1.0f);
		} else {
			holder.viewIcon.setImageResource(R.drawable.ic_drag);
			holder.viewIcon.setOnTouchListener(aOnTouchDragListener);
			holder.viewIcon.setOnClickListener(null);
			holder.viewIcon.setClickable(false);
			holder.viewIcon.setAlpha(1.0f);
		}

		final Channel channel = getItem(aPosition);

		holder.id = channel.getId();

		// The dragged channel's row stays in the layout but invisible, leaving a gap where it will
		// land.
		if (aMovingId == holder.id) {
			aConvertView.setVisibility(View.INVISIBLE);
		} else {
			aConvertView.setVisibility(View.VISIBLE);

			if (holder.viewImage != null)
			{
				AddChannelAdapter.ImageTarget target = (AddChannelAdapter.ImageTarget)holder.viewImage.getTag();

				// The image target is kept in the image view's tag and replaced only when equals
				// reports no match for this channel.
				if (target == null || !target.equals(null, channel.getId())) {
					if (target != null) {
						target.revoke();
					}

					target = new AddChannelAdapter.ImageTarget(holder.viewImage, channel.getId());
					holder.viewImage.setTag(target);
					target.trigger();
				}
			}

			if (holder.text != channel.getNameClean()) {
				holder.viewText.setText(holder.text = channel.getNameClean().toUpperCase());
			}
		}

		return aConvertView;
	}

	@Override
	public boolean isModifiable() {
		return true;
	}

	@Override
	public boolean addItem(long aItemId) {
		boolean result = aUserChannelGroup.addChannel((int)aItemId);

		if (result) {
			Application.trackAdjustEvent(aActivity.getString(R.string.analytics_adjust_token_edit_program_list));
		}

		return result;
	}

	@Override
	public boolean addItem(Channel aItem) {
		boolean result = aItem != null && aUserChannelGroup.addChannel(aItem);

		if (result) {
			Application.trackAdjustEvent(aActivity.getString(R.string.analytics_adjust_token_edit_program_list));
		}

		return result;
	}

	@Override
	public boolean removeItem(long aItemId) {
		boolean result = aUserChannelGroup.removeChannel((int)aItemId);

		if (result) {
			Application.trackAdjustEvent(aActivity.getString(R.string.analytics_adjust_token_edit_program_list));
		}

		return result;
	}

	@Override
	public boolean removeItem(Channel aItem) {
		boolean result = aItem != null && aUserChannelGroup.removeChannel(aItem);

		if (result) {
			Application.trackAdjustEvent(aActivity.getString(R.string.analytics_adjust_token_edit_program_list));
		}

		return result;
	}

	@Override
	public boolean sortItem(long aItemId, long aItemNewPosition) {
		final int newPosition = toIntPosition(aItemNewPosition);

		// Rejects positions that are negative or do not fit in an int.
		return newPosition != -1 && aUserChannelGroup.sortChannel((int)aItemId, newPosition);
	}

	@Override
	public boolean sortItem(Channel aItem, long aItemNewPosition) {
		final int newPosition = toIntPosition(aItemNewPosition);

		return aItem != null && newPosition != -1 && aUserChannelGroup.sortChannel(aItem, newPosition);
	}

	@Override
	public long getMovingItemId() {
		return aMovingId;
	}

	@Override
	public boolean setMovingItem(long aItemId) {
		// Returns true only when the id actually changed, so the caller can tell whether the rows
		// need redrawing.
		final int value = (int)aItemId;

		if (value != aMovingId) {
			aMovingId = value;

			return true;
		}

		return false;
	}

	@Override
	public boolean hasItem(long aItemId) {
		return aUserChannelGroup.hasChannel((int)aItemId);
	}

	public Mode getMode() {
		return aMode;
	}

	public void setMode(Mode aMode) {
		if (this.aMode != aMode) {
			this.aMode = aMode;

			notifyDataSetChanged();
		}
	}

	private static int toIntPosition(long aPositionValue) {
		final int position = (int)aPositionValue;

		// For example, 5 gives 5 and -3 gives -1, and 2^32+1 gives -1 because its int cast of 1 no
		// longer equals the long.
		return aPositionValue == position && position >= 0 ? position : -1;
	}

	private View.OnTouchListener aOnTouchDragListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent aEvent) {
			final ViewHolder holder = (ViewHolder)v.getTag();
			// The list view's tag must be a DragAdapter; otherwise no drag starts. Returning false
			// leaves the touch unconsumed.
			final Object parent = ((View)holder.viewRoot.getParent()).getTag();

			if (parent instanceof DragAdapter) {
				DragAdapter adapter = (DragAdapter)parent;
				adapter.startDrag(new ChannelDragData(holder.id), holder.viewRoot, aEvent, DragDrawableBuilder.build(((ViewGroup)holder.viewRoot).getChildAt(0), false), -v.getLeft() - v.getWidth() / 2, -v.getHeight() / 2);
			}

			return false;
		}
	};
	private View.OnClickListener aOnAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ViewHolder holder = (ViewHolder)v.getTag();

			// When addChannel returns false, no event is sent and the activity is not notified.
			if (aUserChannelGroup.addChannel(holder.id)) {
				Application.trackAdjustEvent(aActivity.getString(R.string.analytics_adjust_token_edit_program_list));

				if (aActivity instanceof EditChannelsActivity2) {
					((EditChannelsActivity2)aActivity).onChannelsSubmit();
				}
			}
		}
	};
	private View.OnClickListener aOnDelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ViewHolder holder = (ViewHolder)v.getTag();

			if (aUserChannelGroup.removeChannel(holder.id)) {
				Application.trackAdjustEvent(aActivity.getString(R.string.analytics_adjust_token_edit_program_list));

				if (aActivity instanceof EditChannelsActivity2) {
					((EditChannelsActivity2)aActivity).onChannelsSubmit();
				}
			}
		}
	};

	/**
	 * Drag payload that carries only the channel id, offered only for type 1.
	 */
	public static class ChannelDragData implements DragData {
		private int id;

		public ChannelDragData(int aId) {
			id = aId;
		}

		@Override
		public Object getData(int aType) {
			return 1 == aType ? id : null;
		}

		@Override
		public boolean hasType(int aType) {
			return aType == 1;
		}
	}
}
