/*
 * Manages the user's channel list: channels can be reordered by long-press dragging, added by
 * dragging from a list of available channels, and removed in a delete mode. On phones the
 * available list is a panel that slides up from the bottom, placed through its top margin inside a
 * DragFrameLayout. On tablets a right-hand container slides in through its left margin while the
 * user list's padding narrows it. The aMode state machine decides which hint, which overlay and
 * which selected button is shown. Each drag end calls onChannelsSubmit, which saves dirty session
 * edits and commits or rolls them back in onActivityResult. Mode, overlay and orientation go into
 * the instance state and are replayed in onCreate.
 */
package de.evlator.tvdigital.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.tvdigital.model.AddChannelAdapter;
import de.evlator.tvdigital.model.EditChannelAdapter;
import de.evlator.tvdigital.model.FilteredAddChannelAdapter;
import de.evlator.tvdigital.model.IRefreshData;
import de.evlator.tvdigital.model.session.Session;
import de.evlator.tvdigital.ui.SizeView;
import de.evlator.ui.DragFrameLayout;
import de.evlator.ui.EditText;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;

/**
 * Show, sort and modify user channels. Show available channels
 * 
 * @brief Lists, modify and delete user channels
 */
public abstract class EditChannelsActivity2 extends AbstractPhoneKlackActivity implements DragFrameLayout.IOnDragStateChangeListener {

	/**
	 * The ordinal is written to the saved-state key "mode" and read back through values()[...], so
	 * reordering these constants changes what a restored bundle means. MODE_NUM is the starting
	 * value and means no mode yet, so the first changeMode call never returns early.
	 */
	private static enum MODE {
		MODE_DND,
		MODE_ADD,
		MODE_DEL,

		MODE_NUM;
	}

	/**
	 * With FIRST at 0, the save request code works out to 0 + 1 = 1.
	 */
	private static final int REQUEST_CODE_FIRST            = 0;
	        static final int REQUEST_CODE_LAST             = 1;

	private static final int REQUEST_CODE_SAVE_CHANNELS    = REQUEST_CODE_FIRST + 1;
	/**
	 * Limit on how often the add-mode overlay appears. The stored count is raised before it is
	 * compared, so counts 1, 2 and 3 show the overlay and the fourth counted entry does not.
	 */
	private static final int MAX_ALLOWED_OVERLAY_COUNT     = 3;

	/**
	 * Private preferences file that keeps the overlay counter under the key below, so the limit
	 * holds across launches.
	 */
	private static final String PREF_CHANNELS =
			"pref_channels";
	private static final String PROP_CHANNEL_OVERLAY =
			"channel_overlay";

	/**
	 * Adapter and list of the user's channels. Both drag handlers and all hint and empty checks
	 * read this adapter.
	 */
	private EditChannelAdapter aAdapter;
	private ListView aAdapterView;

	/**
	 * Phone only: container of the available-channel panel. Its topMargin is the panel's slide
	 * position, and both isAddChannelViewVisible and the animations read it.
	 */
	private View aChannelAddListViewContainer;
	/**
	 * Tablet only: right-hand container of the available list. Its leftMargin equal to the root
	 * width means closed, and half the root width means open.
	 */
	private View aContainerRight;
	private ListView aChannelAddListView;
	private BaseAdapter aAddAdapter;
	private ViewGroup aRoot;
	/**
	 * Delegates that only record the last touch point of each list. The long-click handlers use it
	 * to anchor the drag image under the finger.
	 */
	private TouchDelegate   aTraceTouch;
	private TouchDelegate   aTraceTouchAdd;
	private Point                          aTracePoint                   = new Point();
	private Point                          aTracePointAdd                = new Point();
	/**
	 * Current slide animation. isInTransition checks it, and clicks are ignored while it runs.
	 */
	private ValueAnimator aAnimator;
	private boolean aIsTablet;
	/**
	 * Cleared by initChannelHints when the hint column would be too narrow; this class never sets
	 * it back to true.
	 */
	private boolean aCanShowHints = true;
	/**
	 * Orientation restored from the bundle, or -1 on a fresh start. changeMode uses it to skip
	 * counting an add-mode entry that only replays a rotation, then resets it to -1.
	 */
	private int               aOldOrientation               = -1;
	/**
	 * Orientation at creation, saved as "buildFor" so the next instance knows it was rebuilt.
	 */
	private int               aCreateForOrientation         = -1;
	/**
	 * Set when the overlay's close button is pressed; changeMode then does not reopen the overlay.
	 * A real tap on an add button clears it again.
	 */
	private boolean aOverlayClosedByUser = false;
	/**
	 * True when the user opened the panel with a button tap; such an entry always counts toward
	 * the overlay limit.
	 */
	private boolean aOverlayOpenByUser = false;

	private MODE aMode = MODE.MODE_NUM;

	/**
	 * Change state machine mode and cleanup any left-over gfx artefacts
	 * @param pMode
	 */
	private void changeMode(final MODE pMode) {
		// Switches the activity mode and updates the hints for it. Returning early on the same
		// mode means a repeated request neither raises the overlay counter again nor redraws the
		// hints.
		if(this.aMode == pMode) {
			return;
		}
		this.aMode = pMode;
		// Drag and delete modes show the row-pointing hint for that mode and hide the add overlay.
		if((pMode == MODE.MODE_DEL) || (this.aMode == MODE.MODE_DND)) {
			showChannelHint(true, this.aMode);
			showChannelHintOverlay(false);
		}
		else if(MODE.MODE_ADD == this.aMode) {
			SharedPreferences aPrefs = this.getSharedPreferences(PREF_CHANNELS, MODE_PRIVATE);
			// An add-mode entry is counted only on a fresh start (no restored orientation) or
			// after a user tap. A rebuild after rotation carries the old orientation and so does
			// not use up one of the allowed showings.
			if(aOldOrientation == -1 || aOverlayOpenByUser) {
				aPrefs.edit().putInt(PROP_CHANNEL_OVERLAY, aPrefs.getInt(PROP_CHANNEL_OVERLAY, 0) + 1).apply();
			}
			// Reset so later entries in this instance count normally.
			aOldOrientation   = -1;
			aOverlayOpenByUser = false;
			// Example: a stored value of 2 becomes 3, which is <= 3, so the overlay shows unless
			// the user closed it. At 4 it no longer shows.
			if(aPrefs.getInt(PROP_CHANNEL_OVERLAY, 0) <= MAX_ALLOWED_OVERLAY_COUNT && !aOverlayClosedByUser) {
				showChannelHintOverlay(true);
			}
			// With pEnable false the hint always ends up hidden: it is set to GONE when visible
			// and left alone when already gone.
			showChannelHint(false, MODE.MODE_ADD);
		}
	}

	/**
	 * Builds the layout, wires the lists for tablet or phone, restores the mode and overlay state,
	 * and attaches the button listeners.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(
				R.layout.navigation_top_default,
				R.layout.navigation_editchannels,
				-1, -1, -1,
				R.layout.mainframe_editchannels
				);

		setTopTitle("Sender");
		setNavigationItemSelected(KlackViewEnum.sender, true, false);

		setTopBackEnabled(true);
		setTopLogoEnabled(false);

		// isTabletApp picks the layout path. The result is stored because many later methods
		// branch on aIsTablet.
		if((aIsTablet = AbstractApplication.isTabletApp(this))) {
			this.initTabletLayout();
		}
		else {
			this.initDragLayout();
		}
		aCreateForOrientation = this.getResources().getConfiguration().orientation;

		// On a rebuild, each saved mode is replayed through the same entry points user actions
		// take, so the hints, overlay and panel position come back together.
		if(savedInstanceState != null) {
			aOldOrientation   = savedInstanceState.getInt("buildFor", -1);
			aOverlayClosedByUser = savedInstanceState.getBoolean("overlayClosedByUser", false);
			// A missing "mode" key gives ordinal 0, which is MODE_DND.
			MODE aSavedMode = MODE.values()[savedInstanceState.getInt("mode", 0)];
			switch(aSavedMode) {
				case MODE_DND:
					changeMode(MODE.MODE_DND);
					break;
				case MODE_ADD:
					// A null view marks a restore rather than a tap, so the overlay flags are left
					// as restored. The call toggles the panel, and since it starts closed it
					// opens.
					onAddChannelsClicked(null);
					break;
				case MODE_DEL:
					onToggleDeleteChannelsClicked(null);
					break;
				case MODE_NUM:
				default:
					// do nothing!!
					break;
			}
			// The overlay reappears only if it was visible at save time and the restore ended in
			// add mode.
			if(savedInstanceState.getBoolean("overlay", false) && this.aMode == MODE.MODE_ADD) {
				this.showChannelHintOverlay(true);
			}
		}
		else {
			// A fresh start enters drag mode, which shows the drag hint.
			changeMode(MODE.MODE_DND);
		}

		// The overlay's close button sets aOverlayClosedByUser, which keeps changeMode from
		// showing the overlay again until the next real tap on an add button.
		View aViewById = findViewById(R.id.channel_hint_overlay_close);
		if(aViewById != null) {
			aViewById.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					aOverlayClosedByUser = true;
					showChannelHintOverlay(false);
				}
			});
		}
		// Both add buttons pass their view, so onAddChannelsClicked treats them as user taps and
		// updates the overlay flags.
		aViewById = findViewById(R.id.btn_available_channels);
		if(aViewById != null) {
			aViewById.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAddChannelsClicked(v);
				}
			});
		}
		aViewById = findViewById(R.id.onAddChannels);
		if(aViewById != null) {
			aViewById.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAddChannelsClicked(v);
				}
			});
		}
		aViewById = findViewById(R.id.onToggleDeleteChannels);
		if(aViewById != null) {
			aViewById.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onToggleDeleteChannelsClicked(v);
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle pOutState) {
		// These keys are read back in onCreate. "buildFor" holds the creation orientation and
		// becomes aOldOrientation in the next instance.
		pOutState.putBoolean("overlay", (findViewById(R.id.channel_hint_overlay) != null && findViewById(R.id.channel_hint_overlay).getVisibility() == View.VISIBLE));
		pOutState.putInt("mode", this.aMode.ordinal());
		pOutState.putInt("buildFor", aCreateForOrientation);
		pOutState.putBoolean("overlayClosedByUser", aOverlayClosedByUser);
		super.onSaveInstanceState(pOutState);
	}

	/**
	 * Tablet setup: the search icon, both lists, and a one-time layout pass that sizes the right
	 * container and the hints once widths are known.
	 */
	private void initTabletLayout() {
		this.aRoot = (ViewGroup) findViewById(R.id.mainframe_editchannels);
		if(aRoot != null) {
			// The search icon applies the trimmed text of the search field as the filter for the
			// available list.
			View aSearch = aRoot.findViewById(R.id.icon_channel_search);
			if(aSearch != null) {
				aSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View aET = findViewById(R.id.edittext_channel_search);
						if(aET instanceof EditText) {
							onChannelFilterChanged(((EditText) aET).getText().toString().trim());
						}
					}
				});
			}
			this.initAvailableChannelListGedoens();
			this.initUserChannelListGedoens();

			this.aContainerRight = this.findViewById(R.id.container_right);
			if(this.aAdapterView != null && this.aContainerRight != null) {
				// Widths are 0 before the first layout, so sizing waits for a global layout pass.
				// The listener removes itself so it runs once.
				aRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						aRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						int aW = aRoot.getWidth();

						// Example: a root width of 1200 gives the user list 300 padding on each
						// side, centring it. The 600-wide right container is parked at left margin
						// 1200, just past the right edge, which isAddChannelViewVisible reads as
						// closed.
						aAdapterView.setPadding(aW / 4, aAdapterView.getPaddingTop(), aW / 4, aAdapterView.getPaddingBottom());
						ViewGroup.MarginLayoutParams aMP = (ViewGroup.MarginLayoutParams) aContainerRight.getLayoutParams();
						aMP.width      = aW / 2;
						aMP.leftMargin = aW;
						aContainerRight.setLayoutParams(aMP);

						initChannelHints();
						// A restored add mode opens the container now that it has real sizes. The
						// toggle sees a closed panel and slides it open.
						if(aMode == MODE.MODE_ADD) {
							onAddChannelsClicked(null);
						}
					}
				});
			}
		}
	}

	/**
	 * Sizes the hint text column to a quarter of the root width, or turns hints off when that
	 * quarter is too small.
	 */
	private void initChannelHints() {
		if(aRoot != null) {
			final ViewGroup aV2 = (ViewGroup) aRoot.findViewById(R.id.channels_hint_container_2);
			if(aV2 != null) {
				aV2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						aRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						int aW     = aRoot.getWidth();
						int aNewW  = aW / 4;
						int aUseMargin = 0;
						// If the quarter is not above the minimum width, hints are switched off
						// for the activity and the layout is left unchanged.
						if(aNewW <= getResources().getDimensionPixelOffset(R.dimen.edit_channel_hint_min_available_width)) {
							aCanShowHints = false;
							return;
						}
						// Wide screens clamp the column to the maximum width and align it left
						// with a 10dp margin. Narrower ones keep the quarter width and centre it.
						if(aNewW > getResources().getDimensionPixelOffset(R.dimen.edit_channel_hint_max_available_width)) {
							aUseMargin = 1;
							aNewW = getResources().getDimensionPixelOffset(R.dimen.edit_channel_hint_max_available_width);
						}
						View aTextV = aV2.findViewById(R.id.channels_hint_text);
						if(aTextV != null) {
							LinearLayout.LayoutParams aLP = (LinearLayout.LayoutParams) aTextV.getLayoutParams();
							// Example: a 1000px root gives a 250px quarter; if that is within the
							// limits, the text is 225px wide and centred.
							aLP.width      = (int) (aNewW * .9f);
							if(aUseMargin == 0) {
								aLP.gravity = Gravity.CENTER_HORIZONTAL;
							}
							else {
								aLP.leftMargin = (int) (getResources().getDisplayMetrics().density * 10f);
							}
							aTextV.setLayoutParams(aLP);
						}

					}
				});
			}
		}
	}

	/**
	 * Phone drag handling for the user list. The DragAdapter is stored as the list's tag, and the
	 * long-click listener fetches it from there to start drags.
	 */
	private void initDragForUserPhone() {
		/*
		 * add drag support for user channel list
		 */
		aAdapterView.setTag(new DragAdapter(aAdapterView, getMainFrame()) {
			private int aCurrentChannelId = -1;
			private int aCurrentChannelPos = -1;
			private int aLastEvent = -1;
			private boolean aOwnerStarted;

			@Override
			public boolean accepts(DragData pDragData) {
				// Only drag data that carries type 1 is accepted. That slot holds the channel id
				// read in the entered case.
				return pDragData.hasType(1);
			}

			@Override
			public boolean onDragEvent(DragEvent pEvent) {
				if(aLastEvent != pEvent.action) {
					aLastEvent = pEvent.action;
				}
				boolean aDoRefresh = false;
				switch(pEvent.action) {
					case DragEvent.ACTION_DRAG_STARTED:
						// Marks that the drag began on this list. The flag decides whether leaving
						// the list removes the item, and it also forces a redraw at the end.
						aOwnerStarted = true; // own starts always work on same adapter
						break;

					case DragEvent.ACTION_DRAG_ENTERED:
						if(pEvent.data.hasType(1)) {
							// The channel id is taken from the payload on entry, and every later
							// location event works with it.
							aCurrentChannelId = ((Number) pEvent.data.getData(1)).intValue();
						}
						break;

					case DragEvent.ACTION_DRAG_LOCATION:
						if(aCurrentChannelId != -1) {
							boolean aInsideList = false;
							// pointToPosition returns -1 when no row is under the point. Otherwise
							// the header count is subtracted to get the adapter index. Example:
							// with the single spacer header, the first channel row is list
							// position 1 and index 0.
							int aHitPos = aAdapterView.pointToPosition(pEvent.x, pEvent.y);
							if(aHitPos != -1) {
								aInsideList = true;
								aHitPos -= aAdapterView.getHeaderViewsCount();
							}
							if(aInsideList) {
								boolean aAdded = false;
								// A channel coming from the available list is added on first
								// hover, then marked as the moving item so its row is drawn as the
								// gap being dragged.
								if(!aAdapter.hasItem(aCurrentChannelId)) {

									/*
									 * item dragged in from another list
									 */
									aAdded = aAdapter.addItem(aCurrentChannelId);
								}
								boolean aDirty;
								aDirty = aAdapter.setMovingItem(aCurrentChannelId);
								if(aDirty || aAdded) {
									aDoRefresh = true;
								}

								// sort object if new position
								if(aCurrentChannelPos != aHitPos) {
									aDoRefresh = aAdapter.sortItem(aCurrentChannelId, aHitPos) || aDoRefresh;
									aCurrentChannelPos = aHitPos;
								}
							}
							else {
								// Over the list but not over a row, for example the header or
								// footer, a channel from the other list is still added and marked
								// as moving.
								if(!aAdapter.hasItem(aCurrentChannelId)) {

									/*
									 * item dragged in from another list
									 */
									boolean aAdded = aAdapter.addItem(aCurrentChannelId);

									aDoRefresh     = aAdapter.setMovingItem(aCurrentChannelId) || aAdded;
								}
							}

						}
						break;

					case DragEvent.ACTION_DRAG_EXITED:
						// A channel dragged in from the other list is taken out again when the
						// finger leaves. One whose drag started here stays in the list.
						if(!aOwnerStarted) {
							aAdapter.removeItem(aCurrentChannelId);
						}
						aCurrentChannelPos = -1;
						aDoRefresh = true;
						break;

					case DragEvent.ACTION_DROP:
						// On drop the moving marker is cleared so the row is drawn normally at its
						// new place.
						aDoRefresh = aAdapter.setMovingItem(-1);
						break;

					case DragEvent.ACTION_DRAG_ENDED:
						// Every drag end submits, so the new order or membership is saved as soon
						// as it is dirty in the session.
						onChannelsSubmit();

						boolean aOwnerStartedMem = aOwnerStarted;

						// Reinstalls the tracing delegate so the next long-press again has a
						// recorded touch point.
						aAdapterView.setTouchDelegate(aTraceTouch);

						aDoRefresh = aAdapter.setMovingItem(-1);
						// A drag started here always redraws, so the row hidden at drag start is
						// drawn again.
						aDoRefresh = aDoRefresh || aOwnerStartedMem;

						// Resets per-drag state so the next drag starts clean.
						aCurrentChannelPos = -1;
						aCurrentChannelId  = -1;
						aOwnerStarted = false;
						break;

					default: break;
				}
				if(aDoRefresh) {
					aAdapter.notifyDataSetChanged();
				}
				// Every event is reported as handled.
				return true;
			}
		});
	}

	/**
	 * Tablet version of the user-list drag handling. It follows the phone version except on exit,
	 * and it uses the tablet DragAdapter constructor and a layer-elevation tag.
	 */
	private void initDragForUserTablet() {
		/*
		 * add drag support for user channel list
		 */
		aAdapterView.setTag(de.lorvanix.base.R.id.drag_adapter_view_layer_elevation, 1);
		aAdapterView.setTag(new DragAdapter(aAdapterView, getMainFrame(), true) {
			private int aCurrentChannelId = -1;
			private int aCurrentChannelPos = -1;
			private int aLastEvent = -1;
			private boolean aOwnerStarted;

			@Override
			public boolean accepts(DragData pDragData) {
				return pDragData.hasType(1);
			}

			@Override
			public boolean onDragEvent(DragEvent pEvent) {
				// Entered, location, drop and end are handled as in the phone handler: hover adds
				// and sorts the channel, and the end submits and resets.
				if(aLastEvent != pEvent.action) {
					aLastEvent = pEvent.action;
				}
				boolean aDoRefresh = false;
				switch(pEvent.action) {
					case DragEvent.ACTION_DRAG_STARTED:
						aOwnerStarted = true; // own starts always work on same adapter
						break;

					case DragEvent.ACTION_DRAG_ENTERED:
						if(pEvent.data.hasType(1)) {
							aCurrentChannelId = ((Number) pEvent.data.getData(1)).intValue();
						}
						break;

					case DragEvent.ACTION_DRAG_LOCATION:
						if(aCurrentChannelId != -1) {
							boolean aInsideList = false;
							int aHitPos = aAdapterView.pointToPosition(pEvent.x, pEvent.y);
							if(aHitPos != -1) {
								aInsideList = true;
								aHitPos -= aAdapterView.getHeaderViewsCount();
							}
							if(aInsideList) {
								boolean aAdded = false;
								if(!aAdapter.hasItem(aCurrentChannelId)) {

									/*
									 * item dragged in from another list
									 */
									aAdded = aAdapter.addItem(aCurrentChannelId);
								}
								boolean aDirty;
								aDirty = aAdapter.setMovingItem(aCurrentChannelId);
								if(aDirty || aAdded) {
									aDoRefresh = true;
								}

								// sort object if new position
								if(aCurrentChannelPos != aHitPos) {
									aDoRefresh = aAdapter.sortItem(aCurrentChannelId, aHitPos) || aDoRefresh;
									aCurrentChannelPos = aHitPos;
								}
							}
							else {
								if(!aAdapter.hasItem(aCurrentChannelId)) {

									/*
									 * item dragged in from another list
									 */
									boolean aAdded = aAdapter.addItem(aCurrentChannelId);

									aDoRefresh     = aAdapter.setMovingItem(aCurrentChannelId) || aAdded;
								}
							}

						}
						break;

					case DragEvent.ACTION_DRAG_EXITED:
						// The item leaves the user list whichever list the drag started in: a channel
						// dragged out goes back to the available list, and one dragged in and out
						// again is not kept. Coming back in adds it again in action 3.
						aAdapter.removeItem(aCurrentChannelId);
						aCurrentChannelPos = -1;
						aDoRefresh = true;
						break;

					case DragEvent.ACTION_DROP:
						aDoRefresh = aAdapter.setMovingItem(-1);
						break;

					case DragEvent.ACTION_DRAG_ENDED:
						onChannelsSubmit();

						boolean aOwnerStartedMem = aOwnerStarted;

						aAdapterView.setTouchDelegate(aTraceTouch);

						aDoRefresh = aAdapter.setMovingItem(-1);
						aDoRefresh = aDoRefresh || aOwnerStartedMem;

						aCurrentChannelPos = -1;
						aCurrentChannelId  = -1;
						aOwnerStarted = false;
						break;

					default: break;
				}
				if(aDoRefresh) {
					aAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});
	}

	/**
	 * Sets up the user list: spacer header, footer, adapter, touch tracing, drag handler and
	 * long-click drag start.
	 */
	private void initUserChannelListGedoens() {
		aAdapterView = (ListView) findViewById(R.id.adapterView);

		// A 4dp spacer header. It is why the drag handlers subtract getHeaderViewsCount from hit
		// positions.
		View aViewG = new View(this);
		aViewG.setMinimumHeight((int) TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
		aAdapterView.addHeaderView(aViewG);
		aAdapterView.setFooterDividersEnabled(false);
		aAdapterView.setHeaderDividersEnabled(false);
		// The footer is a SizeView tied to the add-list container and added as not selectable. On
		// phones createAddList runs first so that container is set here.
		SizeView aView = new SizeView(this);
		aView.setView(aChannelAddListViewContainer);
		aAdapterView.addFooterView(aView, null, false);

		aAdapter = new EditChannelAdapter(this, getSession());
		aAdapterView.setAdapter(aAdapter);

		// With an empty Rect the delegate never claims a touch, so the list keeps handling touches
		// itself. The delegate only records coordinates for the drag offset.
		aTraceTouch = new TouchDelegate(new Rect(), aAdapterView) {
			@Override
			public boolean onTouchEvent(MotionEvent pEvent) {
				aTracePoint.set((int) pEvent.getX(), (int) pEvent.getY());
				return super.onTouchEvent(pEvent);
			}
		};
		aAdapterView.setTouchDelegate(aTraceTouch);

		// listen for drag operations
		if(aIsTablet) {
			initDragForUserTablet();
		}
		else {
			initDragForUserPhone();
		}

		// A long-press starts a drag of that row unless delete mode is on, where the press is
		// consumed with no drag.
		aAdapterView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
				if(aAdapter.getMode() == EditChannelAdapter.Mode.DEL) {
					return true;
				}
				if(pView instanceof ViewGroup) {
					((DragAdapter) aAdapterView.getTag()).startDrag(new EditChannelAdapter.ChannelDragData((int) pId), pView, aTracePoint.x, pView.getHeight() / 2,
							DragDrawableBuilder.build(((ViewGroup)pView).getChildAt(0)),
							-aTracePoint.x, -pView.getHeight() / 2
							);
					// The row's item id becomes the channel id in the drag data. The drag image,
					// made from the first child, is anchored at the recorded x and at mid-height,
					// with negative offsets so it sits under the finger. The original row is
					// hidden while it is dragged.
					pView.setVisibility(View.INVISIBLE);
				}
				return true;
			}
		});
	}

	/**
	 * Phone setup: listen to the panel's drag states, build both lists, then park the panel after
	 * the first layout.
	 */
	private void initDragLayout() {
		View aDragLayout = ViewUtil.findViewByClass(getMainFrame(), DragFrameLayout.class);
		if(aDragLayout != null) {
			((DragFrameLayout) aDragLayout).setOnDragStateChangeListener(this);
		}

		// Must run before initUserChannelListGedoens, which hands aChannelAddListViewContainer to
		// the footer SizeView.
		this.createAddList();

		this.initUserChannelListGedoens();

		getMainFrame().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getMainFrame().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if(aChannelAddListViewContainer != null) {
					ViewGroup.MarginLayoutParams aMP = (ViewGroup.MarginLayoutParams) aChannelAddListViewContainer.getLayoutParams();
					// Parks the panel so only its handle shows at the bottom. Example: a 1600px
					// frame and a 120px handle give topMargin 1480, the position
					// isAddChannelViewVisible reads as closed.
					if(aMP.topMargin != getMainFrame().getHeight()) {
						aMP.topMargin = getMainFrame().getHeight() - getResources().getDimensionPixelOffset(R.dimen.addChannelListDragElementHeight);
						aChannelAddListViewContainer.setLayoutParams(aMP);
						doRefresh();
					}
				}
			}
		});
	}

	/**
	 * Phone drag handling for the available list. Channels are not added back to this list, and
	 * the dragged row is only marked as moving while it hovers here.
	 */
	private void initDragForAvailableChannelsPhone() {
		aAddAdapter = new AddChannelAdapter(getSession());
		aChannelAddListView.setAdapter(aAddAdapter);

		/*
		 * add drag support for available channel list
		 */
		aChannelAddListView.setTag(new DragAdapter(aChannelAddListView, getMainFrame()) {
			private int aCurrentChannelId = -1;
			private int aCurrentChannelPos = -1;
			private int aLastEvent = -1;
			private boolean aOwnerStarted;

			@Override
			public boolean accepts(DragData pDragData) {
				return pDragData.hasType(1);
			}

			@Override
			public boolean onDragEvent(DragEvent pEvent) {
				if(aLastEvent != pEvent.action) {
					aLastEvent = pEvent.action;
				}
				switch(pEvent.action) {
					case DragEvent.ACTION_DRAG_STARTED:
						aOwnerStarted = true;
						return true;

					case DragEvent.ACTION_DRAG_ENTERED:
						if(pEvent.data.hasType(1)) {
							aCurrentChannelId = ((Number) pEvent.data.getData(1)).intValue();
						}
						return true;

					case DragEvent.ACTION_DRAG_LOCATION:
						if(aCurrentChannelId != -1) {
							int aHitPos = aChannelAddListView.pointToPosition(pEvent.x, pEvent.y);
							// The row is marked as moving only when the drag began in this list
							// and the pointer is over a row.
							if(aHitPos != -1 && aOwnerStarted) {
								boolean aDoRefresh = ((ModifyAdapter) aAddAdapter).setMovingItem(aCurrentChannelId);
								if(aDoRefresh) {
									aAddAdapter.notifyDataSetChanged();
								}
							}
						}
						return true;

					// Cases that break instead of returning fall through to notifyDataSetChanged
					// below the switch.
					case DragEvent.ACTION_DRAG_EXITED:
						break;

					case DragEvent.ACTION_DROP:
						// The list is redrawn only if clearing the moving marker changed
						// something.
						if(!((ModifyAdapter) aAddAdapter).setMovingItem(-1)) {
							return true;
						}
						break;

					case DragEvent.ACTION_DRAG_ENDED:
						boolean aOwnerStartedMem = aOwnerStarted;
						aOwnerStarted = false;

						aChannelAddListView.setTouchDelegate(aTraceTouchAdd);

						// At the end the list redraws if a moving item was cleared or the drag
						// began here, so the hidden row shows again. It also reinstalls the touch
						// tracer first.
						if(((ModifyAdapter) aAddAdapter).setMovingItem(-1)
								|| aOwnerStartedMem
								) {
							break;
						}
						return true;

					default:
						return true;
				}
				aAddAdapter.notifyDataSetChanged();
				return true;
			}
		});
	}

	/**
	 * Tablet drag handling for the available list. The adapter is wrapped in a
	 * FilteredAddChannelAdapter so the search field can filter it, and the ModifyAdapter casts
	 * below act on that wrapper.
	 */
	private void initDragForAvailableChannelsTablet() {
		aAddAdapter = new AddChannelAdapter(getSession());
		AddChannelAdapter aAddChannelAdapter = (AddChannelAdapter) aAddAdapter;
		aAddAdapter = new FilteredAddChannelAdapter(aAddChannelAdapter);
		aChannelAddListView.setAdapter(aAddAdapter);
		// Elevation tag 2, one above the user list's 1.
		aChannelAddListView.setTag(de.lorvanix.base.R.id.drag_adapter_view_layer_elevation, 2);

		/*
		 * add drag support for available channel list
		 */
		aChannelAddListView.setTag(new DragAdapter(aChannelAddListView, getMainFrame(), true) {
			private int aCurrentChannelId = -1;
			private int aCurrentChannelPos = -1;
			private int aLastEvent = -1;
			private boolean aOwnerStarted;

			@Override
			public boolean accepts(DragData pDragData) {
				return pDragData.hasType(1);
			}

			@Override
			public boolean onDragEvent(DragEvent pEvent) {
				if(aLastEvent != pEvent.action) {
					aLastEvent = pEvent.action;
				}
				boolean aDoRefresh = false;
				switch(pEvent.action) {
					case DragEvent.ACTION_DRAG_STARTED:
						aOwnerStarted = true;
						break;

					case DragEvent.ACTION_DRAG_ENTERED:
						if(pEvent.data.hasType(1)) {
							aCurrentChannelId = ((Number) pEvent.data.getData(1)).intValue();
						}
						break;

					case DragEvent.ACTION_DRAG_LOCATION:
						if(aCurrentChannelId != -1) {
							int aHitPos = aChannelAddListView.pointToPosition(pEvent.x, pEvent.y);
							if(aHitPos != -1) {
								boolean aAdded = false;
								// A channel that left this list for the user list is added again
								// while it hovers here and is marked moving, whether or not a row
								// is hit.
								if(!((ModifyAdapter) aAddAdapter).hasItem(aCurrentChannelId)) {
									// item was moved to the user list and comes back
									aAdded = ((ModifyAdapter) aAddAdapter).addItem(aCurrentChannelId);
								}
								if(((ModifyAdapter) aAddAdapter).setMovingItem(aCurrentChannelId) || aAdded) {
									// set added item "in move" (invisible)
									aDoRefresh = true;
								}
							}
							else {
								if(!((ModifyAdapter) aAddAdapter).hasItem(aCurrentChannelId)) {
									// item was moved to the user list and comes back
									boolean aAdded = ((ModifyAdapter) aAddAdapter).addItem(aCurrentChannelId);
									if(((ModifyAdapter) aAddAdapter).setMovingItem(aCurrentChannelId) || aAdded) {
										aDoRefresh = true;
									}
								}
							}
						}
						break;

					case DragEvent.ACTION_DRAG_EXITED:
						// Leaving only triggers a redraw; this handler never removes an item.
						aDoRefresh = true;
						break;

					case DragEvent.ACTION_DROP:
						aDoRefresh = ((ModifyAdapter) aAddAdapter).setMovingItem(-1);
						break;

					case DragEvent.ACTION_DRAG_ENDED:

						// Submits at drag end so changes are saved once the session marks them
						// dirty.
						onChannelsSubmit();

						boolean aInSenderList = false;
						// For a drag that began here, the user adapter's moving marker is also
						// cleared and redrawn, since the channel may have been carried into that
						// list.
						if(aOwnerStarted) {
							aAdapter.setMovingItem(-1);
							aAdapter.notifyDataSetChanged();
							aInSenderList = true;
						}
						aChannelAddListView.setTouchDelegate(aTraceTouchAdd);

						// The list redraws when its own marker changed or the drag began here.
						aDoRefresh = ((ModifyAdapter) aAddAdapter).setMovingItem(-1);
						aDoRefresh = aDoRefresh || aInSenderList;

						aCurrentChannelPos = -1;
						aCurrentChannelId  = -1;
						aOwnerStarted = false;
						break;

					default:
						break;
				}
				if(aDoRefresh) {
					aAddAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});
	}

	/**
	 * Finds the available list, installs the drag handler for the device type, then the touch
	 * tracer and the long-press drag start.
	 */
	private void initAvailableChannelListGedoens() {
		aChannelAddListView = (ListView) findViewById(R.id.channel_list_add);
		if(aIsTablet) {
			this.initDragForAvailableChannelsTablet();
		}
		else {
			this.initDragForAvailableChannelsPhone();
		}

		// Same recording-only delegate as the user list: the empty Rect never captures touches.
		aTraceTouchAdd = new TouchDelegate(new Rect(), aChannelAddListView) {
			@Override
			public boolean onTouchEvent(MotionEvent pEvent) {
				aTracePointAdd.set((int) pEvent.getX(), (int) pEvent.getY());
				return super.onTouchEvent(pEvent);
			}
		};
		aChannelAddListView.setTouchDelegate(aTraceTouchAdd);

		aChannelAddListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
				((DragAdapter) aChannelAddListView.getTag()).startDrag(new EditChannelAdapter.ChannelDragData((int) pId), pView,
						aTracePointAdd.x, pView.getHeight() / 2,
						DragDrawableBuilder.build(
								((ViewGroup)pView).getChildAt(0), false, pView.getResources().getColor(R.color.add_channel_bg)
								),
						-aTracePointAdd.x, -pView.getHeight() / 2
						);
				// The drag image is drawn with the add-channel background colour, offset like the
				// user list's so it sits under the finger, and the source row is hidden during the
				// drag.
				pView.setVisibility(View.INVISIBLE);
				return true;
			}
		});
	}

	/**
	 * Phone entry point that stores the panel container before the available list is built.
	 */
	private void createAddList() {
		aChannelAddListViewContainer = findViewById(R.id.channel_list_add_container);
		this.initAvailableChannelListGedoens();
	}

	/**
	 * Runs only when the session's channel edits are dirty. With a server session the save runs in
	 * SaveSettingsProgressActivity and its result comes back through onActivityResult. Without
	 * one, the result handler is called directly with RESULT_OK, committing locally. In both cases
	 * both adapters then reload from the session.
	 */
	public void onChannelsSubmit() {
		Session aS = getSession();
		if(aS.isEditUserChannelGroupsDirty()) {
			if(aS.hasSession()) {
				final Intent aSaveSettingsIntent = SaveSettingsProgressActivity.createIntent(this, true, false);
				if(aSaveSettingsIntent != null) {
					this.clearShortMessage();
					this.startActivityForResult(aSaveSettingsIntent, REQUEST_CODE_SAVE_CHANNELS);
				}
			}
			else {
				onActivityResult(REQUEST_CODE_SAVE_CHANNELS, Activity.RESULT_OK, null);
				doRefresh();
			}
			aAdapter.onChanged();
			((IRefreshData) aAddAdapter).refreshData();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the save request is handled here; every result is still passed on to the
		// superclass.
		if(requestCode == REQUEST_CODE_SAVE_CHANNELS) {
			onHandleSaveChannelsResult(resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * OK commits the edited channel groups. Any other code, including a cancelled save, rolls them
	 * back and sets a failure message on the activity's intent.
	 */
	private void onHandleSaveChannelsResult(final int resultCode, @SuppressWarnings("unused") final Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			getSession().commitEditUserChannelGroups();
		}
		else {
			getSession().rollbackEditUserChannelGroups();
			setShortMessage(getIntent(), de.lorvanix.base.R.string.textShortMessageSaveChangesFailed, new Object[0]);
		}
	}

	/**
	 * Toggles the available-channel panel. It is ignored during an animation and before the user
	 * adapter exists.
	 */
	public void onAddChannelsClicked(final View v) {
		if(isInTransition() || aAdapter == null) {
			return;
		}
		// Only a real tap (a non-null view) clears the closed-by-user flag, and it marks a user
		// opening when the panel is currently closed.
		if(v != null) {
			aOverlayClosedByUser = false;
			aOverlayOpenByUser = !isAddChannelViewVisible();
		}

		// The mode follows the visibility before the animation: an open panel returns to drag
		// mode, a closed one enters add mode. Entering add mode also leaves delete mode.
		this.changeMode(isAddChannelViewVisible() ? MODE.MODE_DND : MODE.MODE_ADD);
		if(aAdapter.getMode() == EditChannelAdapter.Mode.DEL) {
			aAdapter.setMode(EditChannelAdapter.Mode.DND);
		}
		// The current visibility is passed as pOpen. Given true, both animations move the panel to
		// its closed position, and given false they move it to its open position, so the panel
		// toggles.
		if(aIsTablet) {
			this.animateAddChannelViewTablet(isAddChannelViewVisible());
		}
		else {
			this.animateAddChannelView(isAddChannelViewVisible());
		}
		onRefreshBtns();
	}

	@SuppressWarnings("TypeMayBeWeakened")
	private void animateAddChannelViewTablet(final boolean pOpen) {
		if(aRoot != null && aContainerRight != null && aAdapterView != null && !isInTransition()) {
			aAnimator = null;
			int aW = aRoot.getWidth();
			final ViewGroup.MarginLayoutParams aMP = (ViewGroup.MarginLayoutParams) aContainerRight.getLayoutParams();
			final int aRigthViewFullWidth = aW / 2;
                int aRightViewTargetWidth = aW - aRigthViewFullWidth;
			final int aLeftVisiblePart = aW / 4;
                final int aLeftVisiblePartOfRightContainer = aLeftVisiblePart;
			final int aTargetPosOfRightContainer = pOpen ? aW : aW - aRightViewTargetWidth;
			// Duration is 500ms over the container's width, scaled by distance. Example: root
			// 1200, closing from 600 to 1200 is 500 / 600 * 600 = 500ms, and from 900 it is 250ms.
			long aImmediately = (long) (500f / aRightViewTargetWidth * Math.abs((aMP.leftMargin - aTargetPosOfRightContainer)));
			try {
				aAnimator = ValueAnimator.ofInt(aMP.leftMargin, aTargetPosOfRightContainer);
				aAnimator.setDuration(aImmediately);
				aAnimator.setInterpolator(new DecelerateInterpolator(2f));
				aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(final ValueAnimator pValueAnimator) {
						int aLeftMargin = (Integer) pValueAnimator.getAnimatedValue();
						if(aContainerRight != null && aMP.leftMargin != aLeftMargin) {
							aMP.leftMargin = aLeftMargin;
							aContainerRight.setLayoutParams(aMP);
						}
						// The part of the container beyond half width sets the user list's
						// padding. Example with root 1200: leftMargin 600 gives 0, so padding is
						// left 0 and right 600. At 750 it is 150, so padding is 150 and 450. Past
						// 300 the list is centred with 300 on each side.
						int aVisiblePart = (aLeftMargin - aRigthViewFullWidth);
						if(aVisiblePart <= 0) {
							aAdapterView.setPadding(0, aAdapterView.getPaddingTop(), aW / 2, aAdapterView.getPaddingBottom());
						}
						else if(aVisiblePart <= aLeftVisiblePartOfRightContainer) {
							if(aAdapterView != null) {
								aAdapterView.setPadding(aVisiblePart, aAdapterView.getPaddingTop(), aW / 2 - aVisiblePart, aAdapterView.getPaddingBottom());
							}
						}
						else if(aAdapterView.getPaddingLeft() != aLeftVisiblePartOfRightContainer) {
							aAdapterView.setPadding(aLeftVisiblePartOfRightContainer, aAdapterView.getPaddingTop(), aLeftVisiblePartOfRightContainer, aAdapterView.getPaddingBottom());
						}
					}
				});
				aAnimator.start();
			}
			catch(Throwable pE) {
				pE.printStackTrace();
				aAnimator = null;
			}
			// If the animator could not start, the container and padding jump to their end values
			// and the buttons are refreshed at once.
			if(aAnimator == null) {
				if(aContainerRight != null && aMP.leftMargin != (pOpen ? aW : aRigthViewFullWidth)) {
					aMP.leftMargin = pOpen ? aW : aRigthViewFullWidth;
					aContainerRight.setLayoutParams(aMP);
				}
				if(aAdapterView != null) {
					if(aAdapterView.getPaddingLeft() != (pOpen ? aLeftVisiblePartOfRightContainer : 0)) {
						aAdapterView.setPadding(pOpen ? aLeftVisiblePartOfRightContainer : 0, aAdapterView.getPaddingTop(), aW / 2 - (pOpen ? aLeftVisiblePartOfRightContainer : 0), aAdapterView.getPaddingBottom());
					}
				}
				onRefreshBtns();
			}
		}
	}

	@SuppressWarnings("TypeMayBeWeakened")
	private void animateAddChannelView(final boolean pOpen) {
		if(aChannelAddListViewContainer != null && !isInTransition()) {
			aAnimator = null;
			final ViewGroup.MarginLayoutParams aMP = (ViewGroup.MarginLayoutParams) aChannelAddListViewContainer.getLayoutParams();
			int aTargetPos;
			int aDragElementHeight = getResources().getDimensionPixelOffset(R.dimen.addChannelListDragElementHeight);
			int addChannelListDragTopMargin = getResources().getDimensionPixelOffset(R.dimen.addChannelListDragTopMargin);
			// Duration is 500ms scaled by distance over the travel range. Example: frame 1600,
			// handle 120, top-margin dimension 100 gives a range of 1380. Opening from 1480 to 800
			// is 680px, about 246ms.
			long aImmediately = (long) (500f / (getMainFrame().getHeight() - aDragElementHeight - addChannelListDragTopMargin) * Math.abs((aMP.topMargin - (aTargetPos = pOpen ? getMainFrame().getHeight() - aDragElementHeight : getMainFrame().getHeight() / 2))));
			try {
				aAnimator = ValueAnimator.ofInt(aMP.topMargin, aTargetPos);
				aAnimator.setDuration(aImmediately);
				aAnimator.setInterpolator(new DecelerateInterpolator(2f));
				aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(final ValueAnimator pValueAnimator) {
						if(aMP.topMargin != (Integer) pValueAnimator.getAnimatedValue()) {
							aMP.topMargin = (Integer) pValueAnimator.getAnimatedValue();
							aChannelAddListViewContainer.setLayoutParams(aMP);
						}
					}
				});
				aAnimator.start();
			}
			catch(Throwable pE) {
				pE.printStackTrace();
				aAnimator = null;
			}
			// If the animator could not start, the panel is set to the target margin directly.
			if(aAnimator == null) {
				if(aMP.topMargin != aTargetPos) {
					aMP.topMargin = aTargetPos;
					aChannelAddListViewContainer.setLayoutParams(aMP);
				}
				onRefreshBtns();
			}
		}
	}

	/**
	 * True only while the slide animation is running; clicks are ignored until it finishes.
	 */
	private boolean isInTransition() {
		return aAnimator != null && aAnimator.isRunning();
	}

	/**
	 * Toggles delete mode on the user adapter and the activity mode together.
	 */
	@SuppressWarnings("UnusedParameters")
	public void onToggleDeleteChannelsClicked(final View v) {
		// transform draglistview to dellistview
		if(!isInTransition() && aAdapter != null) {
			this.changeMode(aAdapter.getMode() == EditChannelAdapter.Mode.DEL ? MODE.MODE_DND : MODE.MODE_DEL);
			aAdapter.setMode(aAdapter.getMode() == EditChannelAdapter.Mode.DEL ? EditChannelAdapter.Mode.DND : EditChannelAdapter.Mode.DEL);
			// If the panel is visible it is slid closed (true means close), so delete mode works
			// on the full user list.
			if(isAddChannelViewVisible()) {
				if(aIsTablet) {
					this.animateAddChannelViewTablet(true);
				}
				else {
					this.animateAddChannelView(true);
				}
			}
			onRefreshBtns();
		}
	}

	/**
	 * Marks the add or delete button as selected to match aMode; both are unselected in drag mode.
	 */
	private void onRefreshBtns() {
		final View aAddBtn = findViewById(R.id.onAddChannels);
		if(aAddBtn != null) {
			aAddBtn.setSelected(aMode == MODE.MODE_ADD);
		}
		final View aDelBtn = findViewById(R.id.onToggleDeleteChannels);
		if(aDelBtn != null) {
			aDelBtn.setSelected(aMode == MODE.MODE_DEL);
		}
	}

	/**
	 * Tablet: visible while the left margin is less than the root width. Phone: visible while the
	 * top margin is above the closed position. Example: frame 1600, handle 120, margin 1479 counts
	 * as visible.
	 */
	private boolean isAddChannelViewVisible() {
		if(aIsTablet) {
			if(aContainerRight != null && aRoot != null) {
				return ((ViewGroup.MarginLayoutParams) aContainerRight.getLayoutParams()).leftMargin < aRoot.getWidth();
			}
		}
		else {
			if(aChannelAddListViewContainer != null) {
				ViewGroup.MarginLayoutParams aMP = (ViewGroup.MarginLayoutParams) aChannelAddListViewContainer.getLayoutParams();
				return aMP.topMargin < getMainFrame().getHeight() - getResources().getDimensionPixelOffset(R.dimen.addChannelListDragElementHeight);
			}
		}
		return false;
	}

	/*
	 * @brief Activate transitions between dragging-anim of channel-list and deleting elements
	 */
	@Override
	public void onDragStateChanged(final View pView, final boolean pAnimate, final DragFrameLayout.DRAG_STATE pDragState) {
		// Only drag states of the phone panel are handled.
		if(pView == null || pView != aChannelAddListViewContainer) {
			return;
		}
		switch(pDragState) {
			case DRAGGING:
				// add-channel view is being shown
				// change from delete-mode to dnd-mode
				if(this.aMode != MODE.MODE_ADD) {
					// Dragging the panel puts the activity into add mode and leaves delete mode.
					this.changeMode(MODE.MODE_ADD);
					if(aAdapter.getMode() == EditChannelAdapter.Mode.DEL) {
						aAdapter.setMode(EditChannelAdapter.Mode.DND);
					}
					onRefreshBtns();
				}
				break;

			case SETTLING:
			case IDLE:
				if(this.aMode == MODE.MODE_ADD) {
					ViewGroup.MarginLayoutParams aMP = (ViewGroup.MarginLayoutParams) aChannelAddListViewContainer.getLayoutParams();
					final int   aMaxHeight = getMainFrame().getHeight();
					final int   aTargetPos = aMaxHeight - getResources().getDimensionPixelOffset(R.dimen.addChannelListDragElementHeight);
					final int aTM = aMP.topMargin;
					// A panel that has settled exactly at its closed position returns the activity
					// to drag mode.
					if(aTM == aTargetPos) {
						this.changeMode(MODE.MODE_DND); // switch from add-mode --> dnd-mode
						this.onRefreshBtns();
						return;
					}

					// close the add-channel view when it is almost at its closed position
					final int elementHeight = (int) (getResources().getDisplayMetrics().density * 5f);
					// A panel left within 5dp of closed is snapped shut through the toggle.
					// Example: density 2 gives 10px; with closed 1480, margin 1475 is past 1470,
					// so it closes.
					if(aMP.topMargin > aTargetPos - elementHeight) {
						onAddChannelsClicked(null);
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onRefresh() {
		// Refreshes the empty-list hint and the mode hint and reports a page view.
		super.onRefresh();
		if(aAdapter != null) {
			// update visibility of "empty-channels" hint
			showEmptyChannels(aAdapter.getCount() == 0);
			// On phones an empty user list opens the panel so channels can be added.
			if(!aIsTablet && aAdapter.getCount() == 0 && !isAddChannelViewVisible()) {
				onAddChannelsClicked(null);
			}
		}
		// Drag and delete modes show their hint; add mode hides it.
		if(aMode == MODE.MODE_DEL || aMode == MODE.MODE_DND) {
			this.showChannelHint(true, aMode);
		}
		else if(MODE.MODE_ADD == aMode) {
			this.showChannelHint(false, MODE.MODE_ADD);
		}
		trackPageView("Sender", null);
	}

	/**
	 * Updates the visibility of a hint that gets shown in case the list of user channels is empty
	 * @param pOn
	 */
	private void showEmptyChannels(final boolean pOn) {
		final View aShowEmptyChannelsView = findViewById(R.id.subframe_channels_empty);
		if(aShowEmptyChannelsView != null) {
			aShowEmptyChannelsView.setVisibility(pOn ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onChannelFilterChanged(final CharSequence pFilterText) {
		if(aAddAdapter instanceof FilteredAddChannelAdapter) {
			((FilteredAddChannelAdapter) aAddAdapter).setFilterText(pFilterText.toString());
		}
	}

	@Override
	public void onCurtainClicked(final View v) {
		super.onCurtainClicked(v);
		// Hides the soft keyboard for the search view tree after the curtain click.
		SoftInputUtil.hideSoftKeyboardRecursive(findViewById(R.id.activity_search));
	}

	/**
	 * With pEnable true, the hint is placed next to a channel row and shown. Otherwise, or when
	 * hints are off or the list is empty, it is hidden.
	 */
	private void showChannelHint(final boolean pEnable, final MODE pMode) {
		View aHC = findViewById(R.id.channels_hint_container);
		if(aHC != null) {
			int aChannelCount = aAdapter != null ? aAdapter.getCount() : 0;
			// With pEnable false, a hint that is already GONE passes this test but nothing inside
			// changes it.
			if(aCanShowHints && aChannelCount != 0 && (pEnable || aHC.getVisibility() == View.GONE)) {
				if(pEnable) {
					// position the hint relative to the channel items
					int aH = (int) (getResources().getDisplayMetrics().density * 4f);
					View aHC2 = aHC.findViewById(R.id.channels_hint_container_2);
					int aHeight = getResources().getDimensionPixelOffset(R.dimen.edit_channel_item_height);
					int aH1 = aHeight - getResources().getDimensionPixelOffset(R.dimen.edit_channel_hint_arrow_size); // ~ arrow size
					ScaleFitImageView aIV_CH = (ScaleFitImageView) aHC.findViewById(R.id.channels_hint_text);
					if(aIV_CH != null) {
						Drawable aD = null;
						switch(pMode) {
							case MODE_DND:
								aD = getResources().getDrawable(R.drawable.text_channel_hint_drag);
								// Drag mode points at the second row when there are two or more
								// channels, otherwise at the first. Delete mode points at row
								// min(count, 6). Add and no-mode give -1 and no drawable, so the
								// hint visibility is left as it is.
								aChannelCount = aChannelCount > 1 ? 2 : 1;
								break;
							case MODE_DEL:
								aD = getResources().getDrawable(R.drawable.text_channel_hint_delete);
								aChannelCount = aChannelCount >= 6 ? 6 : aChannelCount;
								break;
							case MODE_ADD:
							case MODE_NUM:
								aChannelCount = -1;
								break;
						}

						if(aHC2 != null) {
							if(aChannelCount > 0) {
								aH = (int) (aH + (aChannelCount - 1) * getResources().getDisplayMetrics().density);
                                    ViewGroup.MarginLayoutParams aMP = (ViewGroup.MarginLayoutParams) aHC2.getLayoutParams();
                                    // Example: density 2, item height 120, arrow size 40 gives aH1
                                    // = 80. Drag mode with 5 channels gives row 2, aH = 8 + 2 =
                                    // 10, so topMargin = 120 + 40 + 10 = 170.
                                    aMP.topMargin = (aChannelCount - 1) * aHeight + aH1 / 2 + aH;
                                    aHC2.setLayoutParams(aMP);
							}
						}
						if(aD != null) {
							// show hint
							aIV_CH.setImageDrawable(aD);
							aHC.setVisibility(View.VISIBLE);
							return;
						}
					}
				}
			}
			else {
				aHC.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows or hides the add-mode overlay; changeMode and the close button decide when.
	 */
	private void showChannelHintOverlay(final boolean pEnable) {
		View aHC = findViewById(R.id.channel_hint_overlay);
		if(aHC != null) {
			aHC.setVisibility(pEnable ? View.VISIBLE : View.GONE);
		}
	}

}
