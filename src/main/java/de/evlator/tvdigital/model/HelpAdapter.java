/*
 * Supplies a fixed set of help pages from three resource arrays that are read by the same index.
 * The constructor resolves all titles and descriptions once. A description containing "++" or "--"
 * gets a scaled add or delete icon drawn over those two characters. getView binds title,
 * description and image by position, and only the last page shows a button that opens the contact
 * view.
 */
package de.evlator.tvdigital.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.util.Helper;

public class HelpAdapter extends BaseAdapter {

	/**
	 * These three arrays are matched by index and hold eight entries each; getCount uses the title
	 * array, so all three must keep the same length.
	 */
	private static final int[] aImageIds = new int[]{
		R.drawable.help_image_1,
		R.drawable.help_image_3,
		R.drawable.help_image_4,
		R.drawable.help_image_5,
		R.drawable.help_image_6,
		R.drawable.help_image_7,
		R.drawable.help_image_8,
		R.drawable.help_image_9,
	};
	private static final int[] aDescriptionIds = new int[]{
		R.string.help_description_1,
		R.string.help_description_3,
		R.string.help_description_4,
		R.string.help_description_5,
		R.string.help_description_6,
		R.string.help_description_7,
		R.string.help_description_8,
		R.string.help_description_9,
	};
	private static final int[] aTitleIds = new int[]{
		R.string.help_title_1,
		R.string.help_title_3,
		R.string.help_title_4,
		R.string.help_title_5,
		R.string.help_title_6,
		R.string.help_title_7,
		R.string.help_title_8,
		R.string.help_title_9,
	};
	private CharSequence[] aTitleSequences;
	private CharSequence[] aDescriptionSequences;
	
	public HelpAdapter(Context context) {
		int i;
		Resources r = context.getResources();
		aTitleSequences = new CharSequence[aTitleIds.length];
		for(i=0;i<aTitleIds.length;i++) {
			aTitleSequences[i] = r.getText(aTitleIds[i]);
		}
		aDescriptionSequences = new CharSequence[aDescriptionIds.length];
		for(i=0;i<aDescriptionIds.length;i++) {
			// Only the first '+' is examined. If it is not doubled, the description stays plain
			// even when "++" appears later. '-' is checked only when there is no '+' at all.
			CharSequence desc = r.getText(aDescriptionIds[i]);
			aDescriptionSequences[i] = desc;
			int index, imgId;
			// "++" and "--" in a description are replaced by the add/delete icons
			if ((index = Helper.indexOf(desc, '+'))>=0) {
				// The length check keeps charAt from reading past the end when the sign is the
				// last character.
				if ((index + 1) == desc.length() || desc.charAt(index+1)!='+') continue;
				imgId = de.lorvanix.base.R.drawable.settings_child_add;
			} else if ((index = Helper.indexOf(desc, '-'))>=0) {
				if ((index + 1) == desc.length() || desc.charAt(index+1)!='-') continue;
				imgId = de.lorvanix.base.R.drawable.settings_child_delete;
			} else continue;
			SpannableStringBuilder sb;
			// Text returned as a SpannableStringBuilder is used directly; other text is wrapped so
			// a span can be attached.
			if (desc instanceof SpannableStringBuilder)
				sb = (SpannableStringBuilder)desc;
			else
				sb = new SpannableStringBuilder(desc);
			// Example: in "Tap ++ here" the first '+' is at index 4, so the icon covers indices 4
			// to 6 (end exclusive) and replaces "++" on screen.
			sb.setSpan(new ImageSpan(context, imgId), index, index + 2,
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			aDescriptionSequences[i] = sb;
		}
	}

	@Override
	public int getCount() {
		return aTitleIds.length;
	}

	@Override
	public Object getItem(int position) {
		// Pages are bound purely by position, so no item object is exposed.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = View.inflate(parent.getContext(), R.layout.frame_help_page, null);
		}
		TextView viewTitle = (TextView) view
				.findViewById(de.lorvanix.base.R.id.item_title);
		viewTitle.setText(aTitleSequences[position]);
		TextView viewDescription = (TextView) view
				.findViewById(de.lorvanix.base.R.id.item_description);
		viewDescription.setText(aDescriptionSequences[position]);
		ImageView viewImage = (ImageView) view
				.findViewById(de.lorvanix.base.R.id.item_image);
		viewImage.setImageResource(aImageIds[position]);

		// The else branch hides the button again, because a recycled last-page view would
		// otherwise keep it visible on other pages.
		if (position == (getCount() - 1)) {
			TextView buttonImage = (TextView) view
					.findViewById(de.lorvanix.base.R.id.item_button_1);
			buttonImage.setVisibility(View.VISIBLE);
			buttonImage.setOnClickListener(new View.OnClickListener() {

				// The cast requires the view to be hosted by an AbstractKlackActivity; any other
				// context throws ClassCastException on click.
				@Override
				public void onClick(View v) {
					((AbstractKlackActivity) v.getContext())
							.onShowKlackView(KlackViewEnum.contact);

				}
			});
		} else {
			TextView buttonImage = (TextView) view
					.findViewById(de.lorvanix.base.R.id.item_button_1);
			buttonImage.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Caches the drawable after the first call, scaled to 70% of its intrinsic size. Example: a
	 * 40x40 icon is drawn at 28x28.
	 */
	private static class ImageSpan extends android.text.style.ImageSpan {

		private Drawable aDrawable;
		
		public ImageSpan(Context context, int resourceId) {
			super(context, resourceId);
		}

		@Override
		public Drawable getDrawable() {
			Drawable d;
			if (aDrawable!=null)
				return aDrawable;
			d = super.getDrawable();
			if (d!=null) {
				d.setBounds(0, 0,
						Math.round(d.getIntrinsicWidth() * 0.7f),
						Math.round(d.getIntrinsicHeight() * 0.7f));
			}
			aDrawable = d;
			return d;
		}
		
	}
}
