package de.evlator.gong.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's web view: JavaScript on, the shared {@link GenericWebViewClient} (which routes
 * {@code pit://} links to the app), and the app version in the user agent.
 * <p>
 * The static helpers work on any view: they act on the web views found in it (the view itself or
 * its descendants), so callers can pass a page root.
 * <p>
 * Size changes are reported to the page through the PIT callback unless the plain layout
 * attribute (without namespace) {@code pitOnResizeEvent="false"} turns that off.
 */
public class WebView extends android.webkit.WebView {

  /** live instances, for clearing their caches */
  private static final Set<WebView> sInstances = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());

  private boolean aPITOnResizeEventEnabled = true;
  /** the url last asked to load; a second request for it does not load again */
  private String aRequestedUrl;

  public WebView(final Context context) {
    this(context, null);
  }

  public WebView(final Context context, final AttributeSet attrs) {
    this(context, attrs, android.R.attr.webViewStyle);
  }

  public WebView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    if (attrs != null) {
      aPITOnResizeEventEnabled = attrs.getAttributeBooleanValue(null, "pitOnResizeEvent", true);
    }
    setup();
    synchronized (sInstances) {
      sInstances.add(this);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void setup() {
    final WebSettings settings = getSettings();
    if (settings != null) {
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setLoadWithOverviewMode(true);
      settings.setUseWideViewPort(true);
      final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
      final String version = callback != null ? callback.getAppVersion(getContext()) : null;
      if (version != null && settings.getUserAgentString() != null && !settings.getUserAgentString().contains(version)) {
        settings.setUserAgentString(settings.getUserAgentString() + " PIT/" + version);
      }
    }
    setWebViewClient(GenericWebViewClient.getInstance());
  }

  public boolean isPITOnResizeEventEnabled() {
    return aPITOnResizeEventEnabled;
  }

  public void setPITOnResizeEventEnabled(final boolean value) {
    aPITOnResizeEventEnabled = value;
  }

  /** called by the client when a page starts, also for pages reached through links */
  void onPageStarted(final String url) {
    aRequestedUrl = url;
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
    if (callback != null && (w != oldw || h != oldh) && oldw != 0 && oldh != 0) {
      callback.onSizeChanged(getContext(), this, w, h, oldw, oldh);
    }
  }

  // ========================================================================
  //      helpers on view trees

  /**
   * The first web view in the view (the view itself or a descendant), or null.
   */
  public static android.webkit.WebView getWebView(final View view) {
    if (view instanceof android.webkit.WebView) {
      return (android.webkit.WebView) view;
    }
    if (view instanceof ViewGroup) {
      final ViewGroup group = (ViewGroup) view;
      for (int i = 0, n = group.getChildCount(); i < n; i++) {
        final android.webkit.WebView found = getWebView(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * All web views of this class in the view (the view itself and its descendants).
   */
  public static Iterable<WebView> getWebViews(final View view) {
    final List<WebView> result = new ArrayList<WebView>();
    collect(view, result);
    return result;
  }

  private static void collect(final View view, final List<WebView> result) {
    if (view instanceof WebView) {
      result.add((WebView) view);
    } else if (view instanceof ViewGroup) {
      final ViewGroup group = (ViewGroup) view;
      for (int i = 0, n = group.getChildCount(); i < n; i++) {
        collect(group.getChildAt(i), result);
      }
    }
  }

  /**
   * Loads the url into the first web view of the view unless that shows it already. Returns
   * whether a load was started (false when there is no web view or nothing new to load).
   */
  public static boolean loadUrl(final View view, final String url) {
    return loadUrl(view, url, false);
  }

  /**
   * Like {@link #loadUrl(View, String)}; with force the url is loaded again even when the web
   * view shows it already.
   */
  public static boolean loadUrl(final View view, final String url, final boolean force) {
    final android.webkit.WebView webView = getWebView(view);
    if (webView == null || url == null) {
      return false;
    }
    final String current = webView instanceof WebView ? ((WebView) webView).aRequestedUrl : webView.getUrl();
    if (!force && url.equals(current)) {
      return false;
    }
    if (webView instanceof WebView) {
      ((WebView) webView).aRequestedUrl = url;
    }
    webView.loadUrl(url);
    return true;
  }

  /**
   * Stops loading in the first web view of the view, or with all in every web view in it.
   */
  public static void stopLoading(final View view, final boolean all) {
    if (all) {
      stopAll(view);
    } else {
      final android.webkit.WebView webView = getWebView(view);
      if (webView != null) {
        webView.stopLoading();
      }
    }
  }

  private static void stopAll(final View view) {
    if (view instanceof android.webkit.WebView) {
      ((android.webkit.WebView) view).stopLoading();
    } else if (view instanceof ViewGroup) {
      final ViewGroup group = (ViewGroup) view;
      for (int i = 0, n = group.getChildCount(); i < n; i++) {
        stopAll(group.getChildAt(i));
      }
    }
  }

  /**
   * Destroys every web view in the view, e.g. before a recycled list row is dropped.
   */
  public static void destroy(final View view) {
    for (final WebView webView : getWebViews(view)) {
      webView.destroy();
    }
  }

  /**
   * Drops the cached pages of all web views (e.g. when the session ends, so pages of the former
   * user are not shown again).
   */
  public static void clearCache(final Context context) {
    final List<WebView> views;
    synchronized (sInstances) {
      views = new ArrayList<WebView>(sInstances);
    }
    for (final WebView view : views) {
      view.clearCache(true);
      view.aRequestedUrl = null;
    }
    final File cacheDir = context.getCacheDir();
    if (cacheDir != null) {
      deleteRecursive(new File(cacheDir, "webviewCache"));
      deleteRecursive(new File(cacheDir, "WebView"));
    }
  }

  private static void deleteRecursive(final File file) {
    if (file.isDirectory()) {
      final File[] children = file.listFiles();
      if (children != null) {
        for (final File child : children) {
          deleteRecursive(child);
        }
      }
    }
    if (file.exists() && !file.delete()) {
      file.deleteOnExit();
    }
  }
}
