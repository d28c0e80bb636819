/*
 * Shows a pager of broadcast details. In portrait the pager slides up from below the main frame by
 * animating its top margin from the frame height down to zero, and slides back down before a back
 * press closes the screen. In landscape it uses a gallery layout with no slide. Flags shared
 * between the lifecycle callbacks and the animator listeners track whether a slide has finished,
 * whether the activity is resumed, and whether a back press has to be replayed in onResume.
 * setAnimationStart and setAnimationFinished switch the adapter between reduced and full details.
 * Intent extras feed setData, and page selection updates the title and the page tracking.
 */
package de.evlator.tvdigital.app;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdigital.model.ProgramDetailsNGNewAdapter;
import de.evlator.tvdigital.ui.ProgramDetailView;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.ViewPagerV.OnSelectionChangedListener;
import de.evlator.ui.util.ViewUtil;

public class ProgramDetailActivity extends AbstractDetailNGActivity implements OnItemSelectedListener,
                                                                              OnSelectionChangedListener {

  /**
   * Duration in ms for a slide across the full frame height; shorter distances get a proportional
   * share of it in animateDetailPager.
   */
  private final static int ANIMATION_TIME = 1000;

  /**
   * Looked up in onCreate after the layout has been set up; stays null if the layout has no
   * detail_pager, and every user checks for that.
   */
  private ViewPagerV       aDetailPager;

  /**
   * Most recently started animator; isInTransition reports whether it is still running.
   */
  private ValueAnimator    aAnimator;

  /**
   * True between onResume and onPause; decides whether the back press after the hide slide is
   * issued at once or deferred.
   */
  private boolean          aIsRunning;
  /**
   * False while a slide runs; onInterceptBackPressed swallows back presses until it is true again.
   */
  private boolean          aAnimationFinished;
  /**
   * Set when the hide slide ends while the activity is paused; onResume clears it and calls
   * onBackPressed.
   */
  private boolean          aDelayedOnBackPressed;
  /**
   * Set through notifyOnShare; while true, onPause requests sensor portrait, and onResume resets
   * it to false.
   */
  private boolean          aShareActive;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      doGalleryScreen();
      // No slide-in runs in landscape, so back presses are not held back.
      aAnimationFinished = true;
    } else {
      doDetailScreen();

      // Frame heights are zero before the first layout, so parking the pager and starting the
      // slide wait for a global layout pass, which comes after onCreate has assigned aDetailPager.
      getMainFrame().getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
          // Removed first so the slide-in runs once, not on every later relayout.
          getMainFrame().getViewTreeObserver().removeOnGlobalLayoutListener(this);
          if (aDetailPager != null) {
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) aDetailPager.getLayoutParams();
            // Parks the pager just below the frame so the slide starts fully hidden; for example,
            // with a frame height of 1600 the margin becomes 1600 and is then animated to 0.
            if (layout.topMargin != getMainFrame().getHeight()) {
              layout.topMargin = getMainFrame().getHeight();
              aDetailPager.setLayoutParams(layout);
            }

            // Slide in: the adapter drops to reduced details when it starts and returns to full
            // details when it ends.
            animateDetailPager(false, new AnimatorListener() {

              @Override
              public void onAnimationStart(Animator animation) {
                setAnimationStart();
              }

              @Override
              public void onAnimationRepeat(Animator animation) {
              }

              @Override
              public void onAnimationEnd(Animator animation) {
                setAnimationFinished();
              }

              @Override
              public void onAnimationCancel(Animator animation) {
              }
            });
          }
        }
      });
    }

    // A zero dim amount keeps the window from darkening what lies behind it.
    try {
      WindowManager.LayoutParams lp = getWindow().getAttributes();

      lp.dimAmount = 0.0f;

      getWindow().setAttributes(lp);
    } catch (Throwable t) {
      // window attributes could not be applied; keep the defaults
    }

    aDetailPager = (ViewPagerV) findViewById(R.id.detail_pager);
    if (aDetailPager != null) {
      aDetailPager.setOnItemSelectedListener(this);
      aDetailPager.setOnSelectionChangedListener(this);
    }

    setNavigationItemSelected(getCurrentKlackView(), true, true);
    findViewById(R.id.button_share).setVisibility(View.VISIBLE);
    findViewById(de.lorvanix.base.R.id.button_menu).setVisibility(View.GONE);
  }

  /**
   * Returning true consumes the back press. In landscape nothing is intercepted. In portrait a
   * back press during a slide is swallowed; once the slide has finished, a visible pager hides the
   * top navigation and slides down, and the real back press follows when that slide ends. Once the
   * pager is fully hidden, false lets normal back handling run.
   */
  @Override
  protected boolean onInterceptBackPressed() {
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return false;
    } else if (aDetailPager != null) {
      if (aAnimationFinished) {
        if (isDetailVisible()) {
          View defaultNavigation = findViewById(R.id.navigation_top_default);
          if (defaultNavigation != null) {
            defaultNavigation.setVisibility(View.INVISIBLE);
          }

          animateDetailPager(true, new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
              setAnimationStart();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
              setAnimationFinished();

              // If the activity is paused when the slide ends, the back press is stored and
              // onResume replays it.
              if (aIsRunning)
                onBackPressed();
              else
                aDelayedOnBackPressed = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
              // A cancelled slide resets the flag and goes back immediately, without checking
              // whether the activity is resumed.
              aAnimationFinished = true;
              onBackPressed();
            }
          });
          return true;
        } else {
          return false;
        }
      } else {
        // A slide is still running, so this back press is dropped.
        return true;
      }
    }

    return false;
  }

  /**
   * The pager counts as visible while its top margin is below the frame height; with a height of
   * 1600, a margin of 1599 is visible and 1600 is hidden. A missing pager or frame gives false.
   */
  private boolean isDetailVisible() {
    if (aDetailPager != null) {
      MarginLayoutParams layout = (MarginLayoutParams) aDetailPager.getLayoutParams();
      ViewGroup mainFrame = getMainFrame();
      if (mainFrame != null) {

        int marginTop = layout.topMargin;
        int mainFrameHeight = mainFrame.getHeight();
        if (marginTop < mainFrameHeight)
          return true;
      }
    }
    return false;
  }

  /**
   * Clears the finished flag, switches the adapter to reduced details, then passes the pager's
   * selected view to the adapter's getDetailView. Any error, including an adapter of another type,
   * is printed and ignored.
   */
  private void setAnimationStart() {
    aAnimationFinished = false;

    try {
      ((ProgramDetailsNGNewAdapter) aAdapter).setShowFullDetails(false);

      AdapterView detailPager = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);
      if (detailPager != null) {
        aAdapter.getDetailView(detailPager, detailPager.getSelectedView());
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Sets the finished flag before touching the adapter, so back presses are accepted again even if
   * the adapter update throws.
   */
  private void setAnimationFinished() {
    aAnimationFinished = true;

    try {
      ((ProgramDetailsNGNewAdapter) aAdapter).setShowFullDetails(true);

      AdapterView detailPager = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);
      if (detailPager != null) {
        aAdapter.getDetailView(detailPager, detailPager.getSelectedView());
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  @Override
  protected ProgramDetailsNGNewAdapter createDetailsAdapter(long... displayedBroadcastIds) {
    ProgramDetailsNGNewAdapter broadcastNGAdapter = new ProgramDetailsNGNewAdapter(displayedBroadcastIds);
    // Starts in reduced mode while the first slide-in runs; full details appear once it ends. In
    // landscape no slide-in runs, so it starts with full details.
    broadcastNGAdapter.setShowFullDetails(aAnimationFinished);
    return broadcastNGAdapter;
  }

  /**
   * Loads only when no data is present yet; a missing id extra becomes -1, and broadcastData may
   * be null.
   */
  @Override
  protected void onRefreshData() {
    if (aData == null) {
      BroadcastDataNG data = getIntent().getParcelableExtra("broadcastData");
      long id = getIntent().getLongExtra("id", -1);

      setData(id, data);
    }
  }

  /**
   * Reloads only when the new id differs from aId, so relaunching the same broadcast keeps the
   * current page.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent != null) {
      long id = intent.getLongExtra("id", -1);

      if (id != aId) {
        BroadcastDataNG data = intent.getParcelableExtra("broadcastData");

        setData(id, data);
      }
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    onDetailPageSelected(parent, view, position, id);
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  /**
   * An id of Long.MIN_VALUE skips tracking and leaves the title unchanged. Otherwise the title is
   * the channel's clean name, or null when either the broadcast or the channel cannot be found.
   */
  @Override
  public void onDetailPageSelected(AdapterView<?> parent, View view, int position, long id) {
    super.onDetailPageSelected(parent, view, position, id);

    if (id != Long.MIN_VALUE) {
      trackPageView("Details/" + id, null);

      BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(id);

      if (broadcast != null) {
        Channel channel = AbstractSession.getChannelById(broadcast.channelId);
        if (channel != null) {
          setTopTitle(channel.getNameClean());
        } else {
          setTopTitle(null);
        }
      } else {
        setTopTitle(null);
      }
    }
  }

  @Override
  public void onSelectionChanged(int pos, boolean save) {
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Shows either the loading text or the position and count, using a 1-based position: a selected
   * index of 2 out of 10 inserts "3" and "10".
   */
  protected void onShowText(boolean showLoading) {
    if (showLoading) {
      setSecondaryTitle(R.string.navigation_filter_program_details_loading);
    } else {
      AdapterView detailPager = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);
      if (detailPager != null) {
        setSecondaryTitle(getString(R.string.navigation_filter_program_details, String.valueOf(detailPager
            .getSelectedItemPosition() + 1), String.valueOf(detailPager.getCount())));
      }
    }
  }

  /**
   * Returns silently when no activity class is mapped to the detail view. A starting
   * AbstractPhoneKlackActivity is recorded in sDetailStarterActivity before the launch.
   */
  public static void startActivity(Context ctx, long broadcastId, BroadcastDataNG data) {
    Class<? extends Activity> pageActivityClass = ActivityDistributor.getDACByView(ctx, KlackViewEnum.detail);
    if (pageActivityClass == null) {
      return;
    }
    // Ansonsten lossen wir die entsprechende Activity laufen
    Intent intent = createIntent(ctx, pageActivityClass);
    intent.putExtra("id", broadcastId);
    if (data != null)
      intent.putExtra("broadcastData", data);

    if (ctx instanceof AbstractPhoneKlackActivity)
      sDetailStarterActivity = (AbstractPhoneKlackActivity) ctx;

    ctx.startActivity(intent);
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The layout switch is posted to the main looper 50 ms later instead of running inside this
    // callback; the captured newConfig picks gallery or detail layout.
    new Handler(getMainLooper()).postDelayed(new Runnable() {

      @Override
      public void run() {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
          doGalleryScreen();
        else
          doDetailScreen();
      }
    }, 50);
  }

  /**
   * Neither argument is read. Does nothing while a slide runs or on API level 26. With rotation
   * locked it requests sensor portrait, but only if that is not already requested. Otherwise the
   * selected ProgramDetailView supplies the orientation; the pager found by class is used only as
   * a null check.
   */
  public void setRequestedOrientation(long id, int orientation) {
    if (isInTransition() || Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
      return;

    if (aRotationLocked) {
      if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    } else {
      AdapterView detailPager = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);

      if (detailPager != null) {
        View view = aDetailPager.getSelectedView();
        if (view instanceof ProgramDetailView) {
          setRequestedOrientation(((ProgramDetailView) view).getOrientationByGalleryStatus());
        }
      }
    }
  }

  /**
   * No top navigation layout, with a transparent border. Tracking appends the selected id only
   * when it is positive; in onCreate aDetailPager is still null, so the id stays -1 and the page
   * tracked is "Gallerie/".
   */
  private void doGalleryScreen() {
    setupLayout(-1, -1, -1, -1, -1, R.layout.mainframe_detailview);
    setNavigationTopBorderColor(Color.TRANSPARENT);
    setViewNavShadow(false);

    long id = -1;
    if (aDetailPager != null) {
      id = aDetailPager.getSelectedItemId();
    }

    trackPageView("Gallerie/" + (id > 0 ? id : ""), null);
  }

  /**
   * Top navigation with the close button shown, the logo off and a white border.
   */
  private void doDetailScreen() {
    setupLayout(R.layout.navigation_top_default, -1, -1, -1, -1, R.layout.mainframe_detailview);
    setTopLogoEnabled(false);
    setTopDetailsClose(true);
    setNavigationTopBorderColor(Color.WHITE);
    setViewNavShadow(false);
  }

  private void setTopDetailsClose(boolean value) {
    View view = findViewById(R.id.button_details_close);
    if (view != null) {
      view.setVisibility(value ? View.VISIBLE : View.GONE);
    }
  }

  private boolean isInTransition() {
    return (aAnimator != null) && aAnimator.isRunning();
  }

  /**
   * Does nothing when the pager is missing or a slide is already running, so a listener passed in
   * that case is never called. Hide targets the frame height; show targets zero.
   */
  private void animateDetailPager(boolean hide, AnimatorListener listener) {
    if (aDetailPager != null && !isInTransition()) {
      aAnimator = null;

      final MarginLayoutParams layout = (MarginLayoutParams) aDetailPager.getLayoutParams();
      int mainFrameHeight = getMainFrame().getHeight();
      int marginTopTarget = hide ? getMainFrame().getHeight() : 0;
      int marginTopCurrent = layout.topMargin;
      // The duration scales with distance: with a height of 1600, sliding from 800 to 1600 gives
      // 1000 / 1600 × 800 = 500 ms.
      long animationTime = (long) ((ANIMATION_TIME / (float) mainFrameHeight) * Math.abs(marginTopCurrent
          - marginTopTarget));

      try {
        aAnimator = ValueAnimator.ofInt(marginTopCurrent, marginTopTarget);
        aAnimator.setDuration(animationTime);
        // A strong deceleration: the pager moves fast at first and eases out over most of the
        // duration.
        aAnimator.setInterpolator(new DecelerateInterpolator(4.5f));
        aAnimator.addUpdateListener(new AnimatorUpdateListener() {

          @Override
          public void onAnimationUpdate(ValueAnimator animator) {
            // Layout params are reapplied only when the animated value changes, avoiding redundant
            // layout requests.
            if (layout.topMargin != (Integer) animator.getAnimatedValue()) {
              layout.topMargin = (Integer) animator.getAnimatedValue();
              aDetailPager.setLayoutParams(layout);
            }
          }
        });

        if (listener != null)
          aAnimator.addListener(listener);

        aAnimator.start();
      } catch (Throwable ex) {
        ex.printStackTrace();
        aAnimator = null;
      }

      // no animator available: jump directly to the target position
      if (aAnimator == null) {
        mainFrameHeight = getMainFrame().getHeight();
        if (layout.topMargin != (hide ? mainFrameHeight : 0)) {
          layout.topMargin = hide ? mainFrameHeight : 0;
          aDetailPager.setLayoutParams(layout);
        }
      }
    }
  }

  /**
   * Always returns true. On API level 26 it does nothing else. With rotation locked it requests
   * sensor portrait. Otherwise, if both aAdapter and the pager's own adapter are
   * ProgramDetailsNGNewAdapter and the pager is a ViewPagerV, the selected detail view decides:
   * sensor portrait when a gallery is available, otherwise the full sensor.
   */
  @Override
  protected boolean onInterceptRotationLock() {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
      return true;

    if (aRotationLocked) {
      if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    } else {
      if (aAdapter instanceof ProgramDetailsNGNewAdapter) {
        AdapterView detailPager = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);
        if (detailPager instanceof ViewPagerV) {

          Adapter adapter = detailPager.getAdapter();
          if (adapter instanceof ProgramDetailsNGNewAdapter) {

            ProgramDetailsNGNewAdapter currentAdapter = ((ProgramDetailsNGNewAdapter) adapter);
            View view = detailPager.getSelectedView();

            ProgramDetailView programDetailView = currentAdapter.getDetailView(detailPager, view);
            if (programDetailView != null) {
              if (programDetailView.isGalleryAvailable()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
              } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
              }
            }
          }
        }
      }
    }

    return true;
  }

  @Override
  public void onShareClicked(View v) {
    // Sharing is ignored while a slide runs.
    if (!isInTransition()) {
      View view = aDetailPager.getSelectedView();
      if (view instanceof ProgramDetailView) {
        ((ProgramDetailView) view).onBroadcastShare();
      }
    }
  }

  @Override
  protected void onPause() {
    // Cleared before super.onPause, so a slide ending from here on defers its back press.
    aIsRunning = false;
    if (aShareActive)
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

    super.onPause();
  }

  @Override
  protected void onResume() {
    // Marks the activity running, resets the share flag, then replays a back press deferred by a
    // slide that ended while paused.
    super.onResume();
    aIsRunning = true;
    notifyOnShare(false);

    if (aDelayedOnBackPressed) {
      aDelayedOnBackPressed = false;
      onBackPressed();
    }
  }

  /**
   * Only stores the flag; onPause and onResume act on it.
   */
  public void notifyOnShare(boolean active) {
    if (aShareActive != active) {
      aShareActive = active;
    }
  }
}
