package de.evlator.gong.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import de.evlator.ui.TextView;

/**
 * The description text of the detail page. Collapsed it shows the first lines and ends them with
 * an ellipsis; expanded it shows the whole text. The number of collapsed lines is the plain layout
 * attribute (without namespace) {@code collapsedLines}, 4 when not given.
 */
public class DetailTextView extends TextView {

  private int aCollapsedLines = 4;
  private boolean aCollapsed = true;

  public DetailTextView(final Context context) {
    this(context, null);
  }

  public DetailTextView(final Context context, final AttributeSet attrs) {
    this(context, attrs, android.R.attr.textViewStyle);
  }

  public DetailTextView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    if (attrs != null) {
      aCollapsedLines = Math.max(1, attrs.getAttributeIntValue(null, "collapsedLines", aCollapsedLines));
    }
    applyCollapsed();
  }

  public boolean isCollapsed() {
    return aCollapsed;
  }

  public void setCollapsed(final boolean value) {
    if (aCollapsed != value) {
      aCollapsed = value;
      applyCollapsed();
    }
  }

  private void applyCollapsed() {
    if (aCollapsed) {
      setMaxLines(aCollapsedLines);
      setEllipsize(TextUtils.TruncateAt.END);
    } else {
      setMaxLines(Integer.MAX_VALUE);
      setEllipsize(null);
    }
  }
}
