package de.evlator.tvdigital.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.lorvanix.base.ui.IRequestSlideListener;
import de.lorvanix.tvdigital.R;
import de.evlator.model.EatClubRecipe;
import de.evlator.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of the recipe carousel ad (CustomAdFactoryImpl): image and title of each recipe. A tap
 * on a card opens the recipe's link; its arrow asks the carousel to slide on to the next card.
 */
public class CustomAdRecyclerAdapter extends RecyclerView.Adapter<CustomAdRecyclerAdapter.ViewHolder>
{
	private final List<EatClubRecipe> aRecipes = new ArrayList<>();

	@Nullable
	private IRequestSlideListener aRequestSlideListener;

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		final ImageView image;
		final TextView title;
		final View next;

		ViewHolder(@NonNull View itemView)
		{
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.custom_ad_image);
			title = (TextView) itemView.findViewById(R.id.custom_ad_title);
			next = itemView.findViewById(R.id.custom_ad_next);
		}
	}

	/**
	 * Told when a card's arrow is tapped.
	 */
	public void setRequestSlideListener(@Nullable IRequestSlideListener aListener)
	{
		aRequestSlideListener = aListener;
	}

	/**
	 * Replaces the cards; null (no feed or a failed load) leaves the carousel empty.
	 */
	public void setData(@Nullable final List<EatClubRecipe> aData)
	{
		// the feed's answer comes on the request's worker thread: the cards change on the main thread
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					setData(aData);
				}
			});
			return;
		}
		aRecipes.clear();
		if (aData != null)
			aRecipes.addAll(aData);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return aRecipes.size();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_ad_recipe_item, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull final ViewHolder holder, int position)
	{
		final EatClubRecipe recipe = aRecipes.get(position);

		if (holder.title != null)
			holder.title.setText(recipe.getTitle());

		if (holder.image != null)
		{
			Picasso.get().cancelRequest(holder.image);
			holder.image.setImageDrawable(null);
			if (!TextUtils.isEmpty(recipe.getImageUrl()))
				Picasso.get().load(recipe.getImageUrl()).into(holder.image);
		}

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openRecipe(v.getContext(), recipe);
			}
		});

		if (holder.next != null)
		{
			// The last card has nowhere to slide to.
			holder.next.setVisibility(position < aRecipes.size() - 1 ? View.VISIBLE : View.INVISIBLE);
			holder.next.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (aRequestSlideListener != null)
						aRequestSlideListener.requestSlideToNext();
				}
			});
		}
	}

	private static void openRecipe(Context aContext, EatClubRecipe aRecipe)
	{
		if (TextUtils.isEmpty(aRecipe.getUrl()))
			return;

		try
		{
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aRecipe.getUrl()));
			if (!(aContext instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aContext.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(CustomAdRecyclerAdapter.class, e);
		}
	}
}
