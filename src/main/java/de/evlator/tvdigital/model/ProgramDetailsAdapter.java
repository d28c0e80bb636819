/*
 * Shows each item's details page in a web view: the URL is built from two string resources with
 * the item as argument, passed through patchUrl and loaded. A recycled view is kept only if its
 * tag holds the same item id; otherwise a new one is inflated and tagged.
 */
package de.evlator.tvdigital.model;

import android.view.View;
import android.view.ViewGroup;

import de.lorvanix.base.R;
import de.evlator.gong.ui.WebView;

public class ProgramDetailsAdapter extends AbstractDetailsAdapter {

	public ProgramDetailsAdapter(final long... pValues) {
		super(pValues);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The tag is the Long item id set below, so a view built for another item is discarded.
		if ((convertView != null) && (((Long) convertView.getTag() != getItemId(position))))
			convertView = null;

		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.webview, null);
			convertView.setTag(Long.valueOf(getItemId(position)));
			WebView.loadUrl(convertView, patchUrl(parent.getContext(), parent.getContext().getString(
					R.string.user_agent_url_format,
					parent.getContext().getString(R.string.user_agent_uri_detail_broadcast_fmt, getItem(position)))));
		} else if (!skip(position)) {
			if (!WebView.loadUrl(convertView, patchUrl(parent.getContext(), parent.getContext().getString(
					R.string.user_agent_url_format,
					parent.getContext().getString(R.string.user_agent_uri_detail_broadcast_fmt, getItem(position))))))
				//TODO nur wenn die view gerade angezeigt wird?
				if (convertView.getParent() == null)
					WebView.getWebView(convertView).scrollTo(0, 0);
		}

		return convertView;
	}
}
