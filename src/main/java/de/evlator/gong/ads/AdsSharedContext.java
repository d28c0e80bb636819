/*
 * Pools ad views among AdsSharedView slots that share a placement, so a view can move between
 * slots instead of being created again. When a slot unregisters, its children go to an empty
 * sibling or are parked under that placement. fill gives an empty slot parked views first, then
 * views from a sibling that is not on screen, and only then asks AdsFactory for a new view. Other
 * methods report placements and sizes, collect containers by provider index and clear everything.
 */
package de.evlator.gong.ads;

import android.content.Context;
import android.graphics.Rect;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class AdsSharedContext {
    /**
     * aPlacements and aViews are parallel lists created lazily: index i of one matches index i of
     * the other, so every addition and removal must keep both in step.
     */
    private ArrayList<AdsFactory.PlacementData> aPlacements;
    private ArrayList<ArrayList<AdsSharedView>> aViews;
    /**
     * Child lists from slots that left while no empty sibling took them, keyed by placement and
     * handed out oldest first.
     */
    private HashMap<AdsFactory.PlacementData, ArrayList<ArrayList<View>>> aFlotsam;
    /**
     * Reused for every visibility check in fill.
     */
    private Rect aRect = new Rect();

    private AdsSharedContext() {

    }

    public static AdsSharedContext create() {
        return new AdsSharedContext();
    }

    void register(@NonNull AdsSharedView aTarget) {
        if (aPlacements == null) aPlacements = new ArrayList<>();
        final int i = aPlacements.indexOf(aTarget.placement);
        ArrayList<AdsSharedView> views;
        if (i < 0) {
            aPlacements.add(aTarget.placement);
            if (aViews == null) aViews = new ArrayList<>();
            aViews.add(views = new ArrayList<>());
        } else views = aViews.get(i);
        views.add(aTarget);
        // Only the first slot of a placement is filled during registration.
        if (views.size() == 1) fill(aTarget);
    }

    void unregister(@NonNull AdsSharedView aTarget) {
        if (aPlacements != null) {
            final int i = aPlacements.indexOf(aTarget.placement);
            if (i >= 0) {
                final ArrayList<AdsSharedView> views = aViews.get(i);
                if (views.remove(aTarget)) {
                    // A leaving slot's children go to the first empty slot of the same placement;
                    // if it still holds children afterwards, they are parked.
                    if (aTarget.getChildCount() > 0) for (AdsSharedView view : views) if (view.getChildCount() == 0) {
                        view.hook(aTarget.unhook());
                        break;
                    }
                    if (aTarget.getChildCount() > 0) {
                        if (aFlotsam == null) aFlotsam = new HashMap<>();
                        ArrayList<ArrayList<View>> placed = aFlotsam.get(aTarget.placement);
                        if (placed == null) aFlotsam.put(aTarget.placement, placed = new ArrayList<>());
                        placed.add(aTarget.unhook());
                    }
                    // Removing both entries at the same index keeps the lists parallel once no
                    // slot of the placement remains.
                    if (views.isEmpty()) {
                        aViews.remove(i);
                        aPlacements.remove(i);
                    }
                }
            }
        }
    }

    void fill(@NonNull AdsSharedView aTarget) {
        if (aPlacements != null) {
            final int i = aPlacements.indexOf(aTarget.placement);
            if (i >= 0) {
                final ArrayList<AdsSharedView> views = aViews.get(i);
                // Only registered, empty slots are filled; calling this on a filled or unknown
                // slot does nothing.
                if (views.contains(aTarget) && aTarget.getChildCount() == 0) {
                    ArrayList<ArrayList<View>> flotsam;
                    if (aFlotsam != null && (flotsam = aFlotsam.get(aTarget.placement)) != null && !flotsam.isEmpty()) {
                        aTarget.hook(flotsam.remove(0));
                    } else {
                        ArrayList<View> view;
                        // A sibling gives up its children only when getGlobalVisibleRect reports
                        // it not visible, so a view on screen is not moved.
                        for (AdsSharedView target : views) if (target != aTarget && target.getChildCount() > 0 && !target.getGlobalVisibleRect(aRect, null) && (view = target.unhook()) != null) {
                            aTarget.hook(view);
                            return;
                        }
                        // last hope
                        AdsFactory.createView(aTarget.getContext(), aTarget.placement, aTarget.position, aTarget.flags, this, aTarget.extraData, aTarget, null);
                    }
                }
            }
        }
    }

    boolean contains(@NonNull AdsFactory.PlacementData aPlacement) {
        boolean result;
        // With the factory flag set, a placement with no slot still counts if a parked list holds
        // an AdsContainer; a placement whose parked lists are empty does not.
        if (AdsFactory.isUseSharedContextForExternalView()) {
            result = aPlacements != null && aPlacements.contains(aPlacement);
            if (!result && aFlotsam != null && aFlotsam.containsKey(aPlacement)) {
                final List<ArrayList<View>> placements = aFlotsam.get(aPlacement);
                for (ArrayList<View> placement : placements) {
                    for (View view : placement) {
                        if (view instanceof AdsContainer) return true;
                    }
                }
            }
        } else {
            result = aPlacements != null && aPlacements.contains(aPlacement);
        }
        return result;
    }

    /**
     * Returns the size of the first slot of the placement that holds children, not of the child
     * itself, or 0 when none does.
     */
    int getChildWidth(@NonNull AdsFactory.PlacementData aPlacement) {
        if (aPlacements != null) {
            final int i = aPlacements.indexOf(aPlacement);
            if (i >= 0) {
                final List<AdsSharedView> views = aViews.get(i);
                for (AdsSharedView view : views) if (view.getChildCount() > 0) return view.getWidth();
            }
        }
        return 0;
    }

    int getChildHeight(@NonNull AdsFactory.PlacementData aPlacement) {
        if (aPlacements != null) {
            final int i = aPlacements.indexOf(aPlacement);
            if (i >= 0) {
                final List<AdsSharedView> views = aViews.get(i);
                for (AdsSharedView view : views) if (view.getChildCount() > 0) return view.getHeight();
            }
        }
        return 0;
    }

    void clearTargets() {
        final int count = aViews != null ? aViews.size() : 0;
        // Slots are emptied with removeAllViews, while parked views go through removeDetachedView,
        // which ViewGroup keeps protected and the helper subclass makes reachable. The helper is
        // built only if a parked view exists, from that view's context.
        for (int i = 0; i < count; i++) for (AdsSharedView target : aViews.get(i)) target.removeAllViews();
        if (aFlotsam != null) {
            ViewGroupHelper helper = null;
            for (ArrayList<ArrayList<View>> flotsam : aFlotsam.values()) {
                for (ArrayList<View> arrayList : flotsam) {
                    for (View view : arrayList) {
                        if (helper == null) helper = new ViewGroupHelper(view.getContext());
                        helper.removeDetachedView(view, false);
                    }
                    arrayList.clear();
                }
                flotsam.clear();
            }
            aFlotsam.clear();
        }
    }

    @NonNull
    List<AdsContainer> getViews(int aIndex) {
        List<AdsContainer> result = null;
        if (aFlotsam != null) {
            for (ArrayList<ArrayList<View>> flotsam : aFlotsam.values()) {
                for (ArrayList<View> arrayList : flotsam) {
                    for (View view : arrayList) {
                        if (view instanceof AdsContainer && ((AdsContainer) view).provider == aIndex) {
                            if (result == null) result = new ArrayList<>();
                            result.add((AdsContainer) view);
                        }
                    }
                }
            }
        }
        if (aViews != null) {
            for (ArrayList<AdsSharedView> arrayList : aViews) {
                for (AdsSharedView target : arrayList) {
                    final int count = target.getChildCount();
                    for (int i = 0; i < count; i++) {
                        final View view = target.getChildAt(i);
                        if (view instanceof AdsContainer) if (((AdsContainer) view).provider == aIndex) {
                            if (result == null) result = new ArrayList<>();
                            result.add((AdsContainer) view);
                        }
                    }
                }
            }
        }
        return result != null ? result : Collections.<AdsContainer>emptyList();
    }

    /**
     * Overrides removeDetachedView so clearTargets can call it; its onLayout lays out nothing.
     */
    private static class ViewGroupHelper extends ViewGroup {
        ViewGroupHelper(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        protected void removeDetachedView(View child, boolean animate) {
            super.removeDetachedView(child, animate);
        }
    }
}
