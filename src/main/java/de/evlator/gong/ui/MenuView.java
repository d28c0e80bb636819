package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A section of the navigation menu: child 0 is the section header, the other children are its
 * items. Tapping the header expands or collapses the items. Selecting the section marks only the
 * header (the items keep their own selection), so a collapsed section shows that it holds the
 * current screen.
 */
public class MenuView extends LinearLayout {

  private boolean aExpanded = true;

  public MenuView(final Context context) {
    this(context, null);
  }

  public MenuView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MenuView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    setOrientation(VERTICAL);
    if (attrs != null) {
      // plain attribute without namespace, like NavigationBar's: expanded="false" starts collapsed
      aExpanded = attrs.getAttributeBooleanValue(null, "expanded", true);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    final View header = getChildCount() > 0 ? getChildAt(0) : null;
    if (header != null && !header.hasOnClickListeners()) {
      header.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View v) {
          toggle();
        }
      });
    }
    applyExpanded();
  }

  public boolean isExpanded() {
    return aExpanded;
  }

  public void expand() {
    if (!aExpanded) {
      aExpanded = true;
      applyExpanded();
    }
  }

  public void collapse() {
    if (aExpanded) {
      aExpanded = false;
      applyExpanded();
    }
  }

  public void toggle() {
    if (aExpanded) {
      collapse();
    } else {
      expand();
    }
  }

  private void applyExpanded() {
    for (int i = 1, n = getChildCount(); i < n; i++) {
      getChildAt(i).setVisibility(aExpanded ? View.VISIBLE : View.GONE);
    }
    if (getChildCount() > 0) {
      // the header's state drawable may show an arrow
      getChildAt(0).setActivated(aExpanded);
    }
  }

  /**
   * The selection reaches the header only, not the items.
   */
  @Override
  public void dispatchSetSelected(final boolean selected) {
    if (getChildCount() > 0) {
      getChildAt(0).setSelected(selected);
    }
  }
}
