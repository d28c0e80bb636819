package de.evlator.gong.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.evlator.util.Log;

/**
 * The one WebViewClient of the app's web views. Pages talk to the app through links of the form
 * {@code pit://<command>?<parameters>}, which go to the {@link AbstractPITCallback} set by the
 * app (the same links may come from outside through the app's {@code pit:} intent filter).
 * Commands:
 * <ul>
 * <li>{@code showDetails?id=<broadcast id>[&extra=<n>]} (also {@code details/<id>}): opens the
 * broadcast details;</li>
 * <li>{@code showView?name=<view>} (also {@code view/<name>}): opens a screen by its KlackViewEnum
 * name (klack, overview, highlights, ...);</li>
 * <li>{@code showRepetition?id=<broadcast id>}: the rebroadcasts of a broadcast;</li>
 * <li>{@code share?id=&text=&to=&cc=&bcc=&cls=&pkg=}: shares a text;</li>
 * <li>{@code status?text=}: shows a short status message;</li>
 * <li>{@code close}: closes the page.</li>
 * </ul>
 * Other links: http(s) load in the view, all else (mailto:, market:, ...) goes to an app of the
 * system.
 */
public class GenericWebViewClient extends WebViewClient {

  public static final String PIT_SCHEME = "pit";
  private static final String PIT_PREFIX = "pit://";

  private static GenericWebViewClient sInstance;

  private AbstractPITCallback aPITCallback;

  public static synchronized GenericWebViewClient getInstance() {
    if (sInstance == null) {
      sInstance = new GenericWebViewClient();
    }
    return sInstance;
  }

  public void setPITCallback(final AbstractPITCallback callback) {
    aPITCallback = callback;
  }

  public AbstractPITCallback getPITCallback() {
    return aPITCallback;
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    if (url == null) {
      return false;
    }
    final Context context = view.getContext();
    if (url.regionMatches(true, 0, PIT_PREFIX, 0, PIT_PREFIX.length())) {
      final AbstractPITCallback callback = aPITCallback;
      if (callback != null) {
        callback.onPITUrl(context, view, url.substring(PIT_PREFIX.length()));
      }
      return true;
    }
    if (url.regionMatches(true, 0, "http:", 0, 5) || url.regionMatches(true, 0, "https:", 0, 6)
        || url.regionMatches(true, 0, "about:", 0, 6) || url.regionMatches(true, 0, "javascript:", 0, 11)) {
      return false;
    }
    try {
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (final ActivityNotFoundException e) {
      Log.e(this, "no app for " + url, e);
    }
    return true;
  }

  @Override
  public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    if (view instanceof de.evlator.gong.ui.WebView) {
      ((de.evlator.gong.ui.WebView) view).onPageStarted(url);
    }
  }

  @Override
  public void onPageFinished(final WebView view, final String url) {
    super.onPageFinished(view, url);
    final AbstractPITCallback callback = aPITCallback;
    if (callback != null && url != null && !url.startsWith("about:")) {
      callback.onPageLoaded(view.getContext(), view);
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
    final AbstractPITCallback callback = aPITCallback;
    if (callback == null || !callback.onReceivedError(view.getContext(), view, errorCode, description, failingUrl)) {
      super.onReceivedError(view, errorCode, description, failingUrl);
    }
  }

  @Override
  public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
    super.onScaleChanged(view, oldScale, newScale);
    final AbstractPITCallback callback = aPITCallback;
    if (callback != null) {
      callback.onScaleChanged(view.getContext(), view, oldScale, newScale);
    }
  }

  /**
   * What the app does for its web pages. onPITUrl parses a {@code pit://} link (without the
   * scheme part) and calls the matching method.
   */
  public static abstract class AbstractPITCallback {

    /**
     * Parses a link like {@code showDetails?id=42} and hands it to the matching method. Returns
     * whether it was handled.
     */
    public boolean onPITUrl(final Context context, final WebView view, final String url) {
      if (url == null) {
        return false;
      }
      final Uri uri = Uri.parse(PIT_PREFIX + url);
      final String command = uri.getHost() != null ? uri.getHost() : "";
      final String path = uri.getPath() != null && uri.getPath().length() > 1 ? uri.getPath().substring(1) : null;

      try {
        if ("showDetails".equalsIgnoreCase(command) || "details".equalsIgnoreCase(command)) {
          final String id = path != null ? path : uri.getQueryParameter("id");
          final String extra = uri.getQueryParameter("extra");
          if (id == null) {
            return false;
          }
          return extra != null
              ? onShowDetails(context, view, Long.parseLong(id), Integer.parseInt(extra))
              : onShowDetails(context, view, Long.parseLong(id));
        }
        if ("showView".equalsIgnoreCase(command) || "view".equalsIgnoreCase(command)) {
          return onShowView(context, view, path != null ? path : uri.getQueryParameter("name"));
        }
        if ("showRepetition".equalsIgnoreCase(command) || "repetition".equalsIgnoreCase(command)) {
          final String id = path != null ? path : uri.getQueryParameter("id");
          return id != null && onShowRepetition(context, view, Long.parseLong(id));
        }
        if ("share".equalsIgnoreCase(command)) {
          return onShare(context, view, uri.getQueryParameter("id"), uri.getQueryParameter("text"),
              uri.getQueryParameter("to"), uri.getQueryParameter("cc"), uri.getQueryParameter("bcc"),
              uri.getQueryParameter("cls"), uri.getQueryParameter("pkg"));
        }
        if ("status".equalsIgnoreCase(command)) {
          onStatusText(context, view, path != null ? path : uri.getQueryParameter("text"));
          return true;
        }
        if ("close".equalsIgnoreCase(command)) {
          return onClose(context, view);
        }
      } catch (final NumberFormatException e) {
        Log.e(this, "bad pit link " + url, e);
        return false;
      }
      Log.w(this, "unknown pit link " + url);
      return false;
    }

    public abstract boolean onShowDetails(Context context, WebView view, long id);

    /**
     * Opens the details of a broadcast; extra is an additional number the page passes on.
     */
    public abstract boolean onShowDetails(Context context, WebView view, long id, int extra);

    public abstract boolean onShowView(Context context, WebView view, String viewName);

    public abstract boolean onReceivedError(Context context, WebView view, int errorCode, String description, String failingUrl);

    public abstract boolean onClose(Context context, WebView view);

    public abstract boolean onShare(Context context, WebView view, String id, String text, String addressTo, String addressCc, String addressBcc, String cls, String pkg);

    public abstract boolean onShowRepetition(Context context, WebView view, long broadcastId);

    public abstract void onStatusText(Context context, WebView view, String text);

    /**
     * The version the web views report in their user agent.
     */
    public abstract String getAppVersion(Context context);

    public abstract void onPageLoaded(Context context, WebView view);

    public abstract void onScaleChanged(Context context, WebView view, float oldScale, float newScale);

    public abstract void onSizeChanged(Context context, WebView view, int w, int h, int oldw, int oldh);
  }
}
