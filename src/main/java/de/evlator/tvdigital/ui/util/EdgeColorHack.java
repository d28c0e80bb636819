package de.evlator.tvdigital.ui.util;

import android.app.Activity;
import android.graphics.BlendMode;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Tints the overscroll edge (the glow or stretch shown when a list is pulled past its end) of all
 * scrolling views of an activity in the app colour. There is no theme-independent setting for it,
 * so after each layout the window's views are visited: scroll views and lists get the colour set
 * directly, RecyclerViews an edge effect factory that makes tinted effects.
 */
public final class EdgeColorHack {

  private EdgeColorHack() {
  }

  public static void apply(final Activity activity, final int color) {
    if (activity == null || activity.getWindow() == null) {
      return;
    }
    final View decor = activity.getWindow().getDecorView();
    tint(decor, color);
    decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        tint(decor, color);
      }
    });
  }

  private static void tint(final View view, final int color) {
    if (view instanceof RecyclerView) {
      final RecyclerView recyclerView = (RecyclerView) view;
      if (!(recyclerView.getEdgeEffectFactory() instanceof TintedEdgeEffectFactory)
          || ((TintedEdgeEffectFactory) recyclerView.getEdgeEffectFactory()).color != color) {
        recyclerView.setEdgeEffectFactory(new TintedEdgeEffectFactory(color));
      }
    } else if (Build.VERSION.SDK_INT >= 29) {
      if (view instanceof ScrollView) {
        ((ScrollView) view).setEdgeEffectColor(color);
      } else if (view instanceof HorizontalScrollView) {
        ((HorizontalScrollView) view).setEdgeEffectColor(color);
      } else if (view instanceof AbsListView) {
        ((AbsListView) view).setEdgeEffectColor(color);
      }
    }
    if (view instanceof ViewGroup) {
      final ViewGroup group = (ViewGroup) view;
      for (int i = 0, n = group.getChildCount(); i < n; i++) {
        tint(group.getChildAt(i), color);
      }
    }
  }

  private static final class TintedEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {
    final int color;

    TintedEdgeEffectFactory(final int color) {
      this.color = color;
    }

    @NonNull
    @Override
    protected EdgeEffect createEdgeEffect(@NonNull final RecyclerView view, final int direction) {
      final EdgeEffect effect = new EdgeEffect(view.getContext());
      effect.setColor(color);
      if (Build.VERSION.SDK_INT >= 29) {
        effect.setBlendMode(BlendMode.SRC_ATOP);
      }
      return effect;
    }
  }
}
