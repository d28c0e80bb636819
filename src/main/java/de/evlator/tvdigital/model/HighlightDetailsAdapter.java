/*
 * Shows one web page per highlight id. The view's tag stores the id it was built for. A recycled
 * view with no tag or a different id is destroyed, and a fresh one is inflated and loaded. A
 * reused view with the same id reloads only when skip(position) is false. The page address is
 * built by nesting the item into two format strings and passing the result through patchUrl.
 */
package de.evlator.tvdigital.model;

import android.annotation.TargetApi;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.ui.WebView;

public class HighlightDetailsAdapter extends AbstractDetailsAdapter {

	private static Paint paint = new Paint();
	
	static {
		paint.setColor(0xff5A697B);
	}
	
	public HighlightDetailsAdapter(long... ids) {
		super(ids);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View getView(int position, View inView, ViewGroup parent) {
		View view;
		if(inView != null) {
			final WebViewInfo info = (WebViewInfo)inView.getTag();
			// A web view is never reused for another id; it is destroyed before the new one is
			// inflated.
			if(info == null || info.id != getItemId(position)) {
				WebView.destroy(inView);
				inView = null;
			}
		}
		
		if(inView == null) {
			view = View.inflate(parent.getContext(), R.layout.webview_highlights, null);
			final WebViewInfo info = new WebViewInfo();
			info.id = getItemId(position);
			view.setTag(info);
			// The item is formatted into the detail-highlight format, that result into the URL
			// format, and the whole string is then patched.
			WebView.loadUrl(view, patchUrl(parent.getContext(), parent.getContext().getString(de.lorvanix.base.R.string.user_agent_url_format, parent.getContext().getString(de.lorvanix.base.R.string.user_agent_uri_detail_highlight_fmt, getItem(position)))));
		} else {
			view = inView;
			if(!skip(position))
				WebView.loadUrl(view, patchUrl(parent.getContext(), parent.getContext().getString(de.lorvanix.base.R.string.user_agent_url_format, parent.getContext().getString(de.lorvanix.base.R.string.user_agent_uri_detail_highlight_fmt, getItem(position)))));
		}
        
		return view;
	}
	/**
	 * Stored as the view tag to record which id the web view was loaded for.
	 */
	private static class WebViewInfo {
		long id;
	}
}
