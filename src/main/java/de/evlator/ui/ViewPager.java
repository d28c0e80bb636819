package de.evlator.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;

import de.evlator.gong.base.R;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.util.Log;
import de.evlator.util.LongSparseIntArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class ViewPager<T extends Adapter> extends AdapterView<T> {

	private static final long ANIMATION_DURATION = 250L;

	private T aAdapter;

	private int aItemPosition = INVALID_POSITION;

	private long aItemId = INVALID_ROW_ID;

	/**
	 * True once the selection listener was told about the current selection.
	 */
	private boolean aItemPopulated;

	private DataSetObserver aObserver;

	private OnSwipeListener aSwipeListener;

	private boolean aSwipeEnabled = true;

	private boolean aDirty;

	private boolean aPaging;

	/**
	 * Set by doPaging and cleared when onLayout starts the animation; aPaging stays set until the
	 * animation ends.
	 */
	private boolean aPendingPaging;

	private boolean aDetached;

	private int aPendingItemOldPosition;

	private int aPendingItemNewPosition;

	private boolean aPendingFlipAnimation;

	private long aPendingItemId;

	private TranslateAnimation aAnimationMoveOutToEast;

	private TranslateAnimation aAnimationMoveInFromWest;

	private TranslateAnimation aAnimationMoveOutToWest;

	private TranslateAnimation aAnimationMoveInFromEast;

	private GestureDetector aGestureDetector;

	/**
	 * Item id to adapter position for the current column window, rebuilt on each refresh.
	 */
	private LongSparseIntArray aColumnPositions = new LongSparseIntArray();

	/**
	 * Item id to page view. Insertion order decides which off-window view is evicted first.
	 */
	private LinkedHashMap<Long,View> aViews = new LinkedHashMap<Long,View>();

	private ArrayList<View> aViewScraps = new ArrayList<View>();

	private PagingDoneAdapter aPagingDoneCallback = new PagingDoneAdapter();

	private boolean aLoop = true;

	private int aColumnCountMax;

	private int aColumnCacheMax;

	private boolean aColumnScrollToBegin;

	public ViewPager(final Context context) {

		/*
		 * Konstruktor aufrufen.
		 */
		this(context, null);

	}

	public ViewPager(final Context context, final AttributeSet attributes) {

		/*
		 * Konstruktor aufrufen.
		 */
		this(context, attributes, 0);

	}

	public ViewPager(final Context context, final AttributeSet attributes, final int defStyle) {

		/*
		 * Konstruktor aufrufen.
		 */
		super(context, attributes, defStyle);

		/*
		 * Wurden zusätzliche Attribute übergeben?
		 */
		if( attributes != null ) {

			/*
			 * Attribute parsen.
			 */
			final TypedArray typedArray = getContext().obtainStyledAttributes(attributes, R.styleable.ViewPager);

			// Without attributes the same defaults apply; swipe keeps its field default.
			aColumnCountMax = typedArray.getInt(R.styleable.ViewPager_columnCount, 2);

			aColumnCacheMax = typedArray.getInt(R.styleable.ViewPager_columnCache, 0);

			aColumnScrollToBegin = typedArray.getBoolean(R.styleable.ViewPager_columnScrollToBegin, false);

			aSwipeEnabled = typedArray.getBoolean(R.styleable.ViewPager_swipeEnabled, true);

			/*
			 * Attribute-Set freigeben.
			 */
			typedArray.recycle();

		} else {

			aColumnCountMax = 2;

			aColumnCacheMax = 0;

			aColumnScrollToBegin = false;

		}

		/*
		 * GestureDetector-Callback initialisieren.
		 */
		aGestureDetector = new GestureDetector(getContext(), new GestureListener(getContext()));

	}

	/**
	 * Adapter views without layout params fill this view.
	 */
	@Override
	protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public T getAdapter() {

		/*
		 * Adapter zurückgeben.
		 */
		return aAdapter;

	}

	/**
	 * One observer is created and moved from adapter to adapter. The old adapter is always
	 * unregistered before the new one is registered. The selection restarts at item 0, or -1 when
	 * empty.
	 */
	@Override
	public synchronized void setAdapter(final T adapter) {

		/*
		 * Wird ein anderer Adapter gesetzt?
		 */
		final T oldAdapter = aAdapter;

		if( adapter != oldAdapter ) {

			/*
			 * Position auf "nicht selektiert" setzen.
			 */
			int position = -1;

			long id = INVALID_ROW_ID;

			/*
			 * Adapter übernehmen.
			 */
			aAdapter = adapter;

			/*
			 * Gab es einen Adapter ...
			 */
			if( oldAdapter != null ) {

				/*
				 * Observer entfernen.
				 */
				oldAdapter.unregisterDataSetObserver(aObserver);

			}

			/*
			 * Wurde ein Adapter gesetzt?
			 */
			if( adapter != null ) {

				/*
				 * Noch kein Observer vorhanden?
				 */
				if( aObserver == null ) {

					/*
					 * Observer instantiieren.
					 */
					aObserver = new DataSetObserver() {

						// The selection is re-checked before the dirty flag is set, so the
						// following refresh builds the window around the corrected position.
						@Override
						public void onChanged() {

							/*
							 * Selektion aktualisieren.
							 */
							updateSelection();

							/*
							 * Inhalt als verändert markieren.
							 */
							aDirty = true;

							/*
							 * Layout neu anfordern.
							 */
							requestLayout();

						}

					};

				}

				/*
				 * Observer neu zuweisen ...
				 */
				adapter.registerDataSetObserver(aObserver);

				/*
				 * Gibt es ein erstes Element?
				 */
				if( adapter.getCount() > 0 ) {

					/*
					 * Ausgewähltes Element markieren.
					 */
					position = 0;

					id = adapter.getItemId(0);

				}

			}

			/*
			 * Selektion neu markieren.
			 */
			aItemPosition = position;

			aItemId = id;

			/*
			 * Inhalt als verändert markieren und Selektion als "nicht bestätigt".
			 */
			aItemPopulated = false;

			aDirty = true;

			/*
			 * Layout neu anfordern.
			 */
			requestLayout();

		}

	}

	/**
	 * Moves cached views whose ids left the column window into aViewScraps. Up to aColumnCacheMax
	 * of them stay cached, detached and laid out at zero size. Eviction follows the insertion
	 * order of aViews, oldest first.
	 */
	private void doScrapPrepare(final long newKey) {

		/*
		 * Element-Views im Cache?
		 */
		if( aViews.size() > 0 ) {

			/*
			 * Element-Views finden, die nicht mehr benötigt werden.
			 */
			final LinkedList<Long> keys = new LinkedList<Long>();

			int j;

			for( final Long key: aViews.keySet() ) {

				/*
				 * View noch benötigt?
				 */
				j = aColumnPositions.indexOfKey(key);

				if( j < 0 ) {

					/*
					 * View wird nicht mehr benötigt.
					 */
					keys.add(key);

				}

			}

			/*
			 * Nicht mehr benötigte View verwerfen.
			 */
			while( keys.size() > aColumnCacheMax ) {

				// With cache 0, every view outside the window becomes a scrap.
				aViewScraps.add(aViews.remove(keys.removeFirst()));

			}

			View view;

			/*
			 * Verbleibende Views aktualisieren.
			 */
			for( final Long key: keys ) {

				/*
				 * Bedarf besteht.
				 */
				view = aViews.get(key);

				/*
				 * Soll der Inhalt an den Anfang gescrollt werden?
				 */
				if( aColumnScrollToBegin ) {

					/*
					 * View scrollen.
					 */
					view.scrollTo(0, 0);

				}

				/*
				 * Element beim Parent austragen, wenn es dort aufgehängt ist ...
				 */
				if( view.getParent() != null ) {

					removeViewInLayout(view);

					/*
					 * Element erzwungen ausblenden.
					 */
					view.layout(0, 0, 0, 0);

				}

			}

			/*
			 * Bei einer gezielten Auswahl des nächsten Elements.
			 */
			if( (newKey != INVALID_ROW_ID) && (aViewScraps.isEmpty()) && (!keys.isEmpty()) && (keys.size() == aColumnCacheMax) ) {

				// Runs only with a target id, no scraps yet and a full cache. One more cached view
				// is evicted so a scrap is free for the target: the last one when moving to a
				// lower position, otherwise the first.
				final int currentPosition = getSelectedItemPosition();

				if( currentPosition != -1 ) {

					/*
					 * Adapter auslesen.
					 */
					final T adapter = getAdapter();

					if( adapter != null ) {

						/*
						 * Finde Positionen der View-Elemente.
						 */

						final int newPosition;

						int position = 0;

						j = getCount();

						while( (position < j) && (adapter.getItemId(position) != newKey) ) {

							position++;

						}

						newPosition = position;

						/*
						 * Element vorhanden?
						 */
						if( j != newPosition ) {

							/*
							 * Element nach hinten verschieben?
							 */
							if( currentPosition > newPosition ) {

								/*
								 * Letzte View-Element zerstören.
								 */
								aViewScraps.add(aViews.remove(keys.removeLast()));

								/*
								 * Weitere Bearbeitung verhindern.
								 */
								return;

							}

						}

					}

				}

				/*
				 * Erste View-Element zerstören.
				 */
				aViewScraps.add(aViews.remove(keys.removeFirst()));

			}

		}

	}

	/**
	 * Runs after all columns were refreshed, so scraps that were not reused are removed from the
	 * layout and dropped.
	 */
	private void doScrapCleanup() {

		/*
		 * Verworfene Elemente enfernen.
		 */
		View view;

		for( int i = aViewScraps.size() - 1; i >= 0; i-- ) {

			/*
			 * Element verwerfen.
			 */
			view = aViewScraps.get(i);

			/*
			 * Element beim Parent austragen, wenn es dort aufgehängt ist ...
			 */
			if( view.getParent() != null ) {

				removeViewInLayout(view);

			}

		}

		/*
		 * Liste der verworfenen Views löschen.
		 */
		aViewScraps.clear();

	}

	/**
	 * Runs from onMeasure and setSelection. While detached it only keeps aDirty set, and
	 * onAttachedToWindow performs the refresh.
	 */
	protected void onRefresh() {

		/*
		 * Wurde View von Window abgekoppelt?
		 */
		if( aDetached ) {

			/*
			 * Fortsetzen verschieben.
			 */
			aDirty = true;

		} else if( aDirty ) {

			/*
			 * Änderungen nicht erneut berücksichtigen.
			 */
			aDirty = false;

			/*
			 * Adapter und Anzahl der Elemente auslesen.
			 */
			final T adapter = getAdapter();

			final PageAdapter pageAdapter = ( adapter instanceof PageAdapter ) ? (PageAdapter) adapter : null;

			final int count = (adapter != null) ? adapter.getCount() : 0;

			// This is never larger than count, so each item enters the window at most once. With
			// no adapter or an empty one it is 0.
			final int columns = Math.min(aColumnCountMax, count);

			/*
			 * Eigentliches Paging aktiv?
			 */
			aItemPosition = aPendingPaging ? aPendingItemNewPosition : aItemPosition;

			// While a page change is pending, the selection has already moved to its target before
			// the window is built. This way the target's view is in aViews when onLayout starts
			// the animation.
			aItemId = aPendingPaging ? aPendingItemId : aItemId;

			int k;

			int j;

			long key;

			View oldView, newView;

			/*
			 * Position der Views bestimmen.
			 */
			aColumnPositions.clear();

			if( aItemPosition != -1 ) {

				// The window of page columns is centred on the selection and wraps around the
				// ends. With count 5 and 2 columns, position 0 gives k = -1..0, i.e. positions 4
				// and 0. With 3 columns, position 4 gives positions 3, 4 and 0.
				k = aItemPosition - (columns / 2);

				j = k + columns;

				int i = ( k < 0 ) ? count + k : (( k == count ) ? k - count : k);

				while( k < j ) {

					aColumnPositions.append(adapter.getItemId(i), i);

					if( ++k < 0 ) {

						i = count + k;

					} else if( k >= count ) {

						i = k - count;

					} else {

						i = k;

					}

				}

			} else if( count > 0 ) {

				aColumnPositions.append(adapter.getItemId(0), 0);

			}

			/*
			 * Unbenötigte Views löschen.
			 */
			doScrapPrepare(INVALID_ROW_ID);

			/*
			 * Element-Views aktualisieren, beginnend bei der mittleren Spalte.
			 */
			k = aColumnPositions.size();

			boolean scrapView;

			for( j = 0; j < k; j++ ) {

				// Visits index k / 2 first and then wraps around, e.g. k = 3 gives 1, 2, 0. The
				// centre entry therefore gets first pick of the scrap views.
				final int i = (( k / 2 ) + j) % k;

				key = aColumnPositions.keyAt(i);

				scrapView = false;

				/*
				 * Alte View gefunden?
				 */
				oldView = aViews.get(key);

				// With no cached view for this id, the first scrap is offered to the adapter as
				// the view to convert.
				if( (oldView == null) && (!aViewScraps.isEmpty()) ) {

					/*
					 * Verworfene View wiederverwenden.
					 */
					oldView = aViewScraps.get(0);

					scrapView = true;

				}

				/*
				 * Neue View vom Adapter bestimmen lassen.
				 */
				newView = (pageAdapter != null) ? pageAdapter.getPageView(aColumnPositions.valueAt(i), oldView, this) : adapter.getView(aColumnPositions.valueAt(i), oldView, this);

				/*
				 * View aktualisieren? Bei Unterschied.
				 */
				if( oldView != newView ) {

					/*
					 * Alte View beim Ziel austragen, falls noch vorhanden ...
					 */
					if( oldView != null ) {

						/*
						 * Handelt es sich um eine verworfene View?
						 */
						if( !scrapView ) {

							/*
							 * Alte View zum Verwerfen markieren.
							 */
							aViews.remove(key);

							// A cached view replaced by the adapter becomes a scrap. It is only
							// removed from the layout in doScrapCleanup, after every column has
							// had a chance to reuse scraps.
							aViewScraps.add(oldView);

						}

					}

					/*
					 * Neue View übernehmen.
					 */
					aViews.put(key, newView);

				} else if( scrapView ) {

					/*
					 * Wiederverwertete View aktualisieren.
					 */
					aViewScraps.remove(0);

					// The adapter kept the offered scrap, so it leaves the scrap list and is now
					// cached under this id.
					aViews.put(key, newView);

				}

				/*
				 * View an ViewGroup-Object anhängen, wenn noch nicht vorgenommen ...
				 */
				if( newView.getParent() == null ) {

					/*
					 * Layout-Parameter übergeben?
					 */
					if( newView.getLayoutParams() != null ) {

						addViewInLayout(newView, -1, newView.getLayoutParams());

					} else {

						addViewInLayout(newView, -1, generateDefaultLayoutParams());

					}

				}

			}

			/*
			 * Selektion auf Richtigkeit prüfen.
			 */
			updateSelection();

			/*
			 * Nicht mehr benötigte Element-Views löschen.
			 */
			doScrapCleanup();

		}

	}

	public boolean doPaging(final int position) {

		/*
		 * Paging ausführen. Richtung bestimmt sich aus der Position.
		 */
		return doPaging(position, false);

	}

	/**
	 * Refused while a page change is running or pending, or when the position is already selected.
	 * aPaging blocks taps and touch dispatch until the incoming animation ends.
	 */
	private boolean doPaging(final int itemPosition, final boolean flipAnimation) {

		/*
		 * Konnte Paging ausgeführt werden?
		 */
		boolean result = false;

		/*
		 * Läuft noch kein Paging und unterscheidet sich die Selektion, dann fortfahren ...
		 */
		if( (!aPaging) && (!aPendingPaging) && (aItemPosition != itemPosition) ) {

			/*
			 * Selektierte Element-ID ermitteln.
			 */
			final long itemId = getItemIdAtPosition(itemPosition);

			if( itemId != INVALID_ROW_ID ) {

				/*
				 * Inhalt verändern, neue Selektion setzen.
				 */
				aDirty = true;

				aItemPopulated = false;

				/*
				 * Ausführung des Pagings anfordern.
				 */
				aPaging = true;

				aPendingPaging = true;

				aPendingItemOldPosition = aItemPosition;

				aPendingItemNewPosition = itemPosition;

				aPendingItemId = itemId;

				aPendingFlipAnimation = flipAnimation;

				/*
				 * Paging auf View-Ebene durchführen.
				 */
				requestLayout();

				/*
				 * Paging konnte ordnungsgemäß ausgeführt werden.
				 */
				result = true;

			}

		}

		return result;

	}

	/**
	 * Called from onLayout, so both pages are laid out before their animations start. The
	 * done-listener sits only on the incoming animation, so aPaging clears when the new page
	 * arrives.
	 */
	private void triggerPendingPaging() {

		/*
		 * Wurde die Ausführung eines Pagings angefordert?
		 */
		if( aPendingPaging ) {

			/*
			 * Ausführung des Pagings angestoßen.
			 */
			aPendingPaging = false;

			/*
			 * Alte und neue View ermitteln.
			 */
			final View oldView = aViews.get(getItemIdAtPosition(aPendingItemOldPosition));
			// Both views are looked up by item id after the refresh. The old view animates only if
			// it is still in aViews, meaning inside the window or kept by the cache.
			final View newView = aViews.get(getItemIdAtPosition(aPendingItemNewPosition));

			/*
			 * Richtung aus den Positionen bestimmen.
			 */
			boolean backward = ( aPendingItemOldPosition > aPendingItemNewPosition );

			/*
			 * Flip-Animation angefordert?
			 */
			if( aPendingFlipAnimation ) {

				/*
				 * Animation umkehren.
				 */
				backward = !backward;

			}

			// Direction comes from the positions. For a wrap-around the flip flag inverts it:
			// paging from 4 to 0 with count 5 reads as backward, so the flip turns it into a
			// forward slide.
			if( backward ) {

				/*
				 * Animation rückwärts, d.h. aktuelles View Richtung Osten verschieben und altes View von Westen her einfliegen lassen.
				 */

				/*
				 * Animation lazy initialisieren.
				 */
				if( aAnimationMoveOutToEast == null ) {

					// The offsets use the width at creation time; onSizeChanged discards them when
					// the width changes. They are built here, after layout, so getWidth is already
					// set.
					aAnimationMoveOutToEast = new TranslateAnimation(0f, getWidth(), 0f, 0f);

					aAnimationMoveOutToEast.setDuration(ANIMATION_DURATION);

				}

				if( aAnimationMoveInFromWest == null ) {

					aAnimationMoveInFromWest = new TranslateAnimation(-getWidth(), 0f, 0f, 0f);

					aAnimationMoveInFromWest.setDuration(ANIMATION_DURATION);

				}

				/*
				 * Callback an Animation hängen.
				 */
				aAnimationMoveInFromWest.setAnimationListener(aPagingDoneCallback);

				/*
				 * Animation starten.
				 */
				if( oldView != null ) {

					oldView.startAnimation(aAnimationMoveOutToEast);

				}

				if( newView != null ) {

					newView.startAnimation(aAnimationMoveInFromWest);

				}

			} else {

				/*
				 * Animation vorwärts, d.h. aktuelles View Richtung Westen verschieben und altes View von Osten her einfliegen lassen.
				 */

				/*
				 * Animation lazy initialisieren.
				 */
				if( aAnimationMoveOutToWest == null ) {

					aAnimationMoveOutToWest = new TranslateAnimation(0f, -getWidth(), 0f, 0f);

					aAnimationMoveOutToWest.setDuration(ANIMATION_DURATION);

				}

				if( aAnimationMoveInFromEast == null ) {

					aAnimationMoveInFromEast = new TranslateAnimation(getWidth(), 0f, 0f, 0f);

					aAnimationMoveInFromEast.setDuration(ANIMATION_DURATION);

				}

				/*
				 * Callback an Animation hängen.
				 */
				aAnimationMoveInFromEast.setAnimationListener(aPagingDoneCallback);

				/*
				 * Animation starten.
				 */
				if( oldView != null ) {

					oldView.startAnimation(aAnimationMoveOutToWest);

				}

				if( newView != null ) {

					newView.startAnimation(aAnimationMoveInFromEast);

				}

			}

		}

	}

	/**
	 * Refreshing here applies adapter and selection changes on the layout pass. The selected view
	 * is moved to the last child index so it draws above the stacked pages. Detach and attach
	 * reorder it without a full remove.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		/*
		 * Inhalte ggf. neu setzen.
		 */
		onRefresh();

		/*
		 * Ggf. ausgewählte View ganz nach vorne verlagern.
		 */
		View view = getSelectedView();

		final int count = getChildCount();

		if( (view != null) && (indexOfChild(view) != (count - 1)) ) {

			/*
			 * Element ganz nach vorne schieben.
			 */
			detachViewFromParent(view);

			attachViewToParent(view, count - 1, view.getLayoutParams());

		}

		/*
		 * Größe der internen Views ermitteln.
		 */
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		/*
		 * Mindestgröße bestimmen.
		 */
		int width = getSuggestedMinimumWidth();

		int height = getSuggestedMinimumHeight();

		for( int i = 0; i < count; i++ ) {

			/*
			 * Kind ermitteln.
			 */
			view = getChildAt(i);

			if( view != null ) {

				/*
				 * Nicht sichtbare Zeilen überspringen.
				 */
				if( view.getVisibility() != GONE ) {

					width = Math.max(view.getMeasuredWidth(), width);

					height = Math.max(view.getMeasuredHeight(), height);

				}

			}

		}

		/*
		 * ViewGroup-Größe übernehmen.
		 */
		setMeasuredDimension(getDefaultSize(width, widthMeasureSpec), getDefaultSize(height, heightMeasureSpec));

	}

	/**
	 * Every visible child is placed at the same padded origin, so pages overlap and only the
	 * animations move them apart.
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

		/*
		 * Basisklasse aufrufen.
		 */
		super.onLayout(changed, l, t, r, b);

		/*
		 * Kinder ausrichten.
		 */
		final int paddingLeft = getPaddingLeft();

		final int paddingTop = getPaddingTop();

		final int count = getChildCount();

		View view;

		for( int i = 0; i < count; i++ ) {

			view = getChildAt(i);

			if( view != null ) {

				/*
				 * Nicht sichtbare Zeilen überspringen.
				 */
				if( view.getVisibility() != GONE ) {

					/*
					 * Kind-View positionieren.
					 */
					view.layout(paddingLeft, paddingTop, paddingLeft + view.getMeasuredWidth(), paddingTop + view.getMeasuredHeight());

				}

			}

		}

		/*
		 * Ggf. Animationen ausführen.
		 */
		triggerPendingPaging();

	}

	@Override
	public int getCount() {

		/*
		 * Anzahl der Elemente ausgeben.
		 */
		final T adapter = getAdapter();

		return (adapter != null) ? adapter.getCount() : 0;

	}

	@Override
	public Object getSelectedItem() {

		/*
		 * Ausgewähltes Element bestimmen.
		 */
		return getItemAtPosition(aItemPosition);

	}

	/**
	 * These getters select item 0 as a side effect when nothing is selected and items exist. They
	 * request no relayout.
	 */
	@Override
	public long getSelectedItemId() {

		/*
		 * Erste Element auswählen, wenn bisher noch keines existiert.
		 */
		if( (aItemPosition == -1) && (getCount() > 0) ) {

			aItemPosition = 0;

			aItemId = getItemIdAtPosition(0);

		}

		return aItemId;

	}

	@Override
	public int getSelectedItemPosition() {

		/*
		 * Erste Element auswählen, wenn bisher noch keines existiert.
		 */
		if( (aItemPosition == -1) && (getCount() > 0) ) {

			aItemPosition = 0;

			aItemId = getItemIdAtPosition(0);

		}

		return aItemPosition;

	}

	@Override
	public View getSelectedView() {

		return (aItemId != INVALID_ROW_ID) ? aViews.get(aItemId) : null;

	}

	/**
	 * Positions without a valid row id fall back to INVALID_POSITION. The refresh runs at once
	 * instead of waiting for a layout pass.
	 */
	@Override
	public void setSelection(final int position) {

		/*
		 * Liegt die Position innerhalb des Datenpools?
		 */
		final long rowId = getItemIdAtPosition(position);

		final int pos = (rowId != INVALID_ROW_ID) ? position : INVALID_POSITION;

		if( aItemPosition != pos ) {

			/*
			 * Selektion neu markieren.
			 */
			aItemPosition = pos;

			aItemId = rowId;

			/*
			 * Inhalt als verändert markieren.
			 */
			aDirty = true;

			/*
			 * Selektion als "unbestätigt" kennzeichnen.
			 */
			aItemPopulated = false;

			/*
			 * Anzeige aktualisieren.
			 */
			onRefresh();

		}

	}

	/**
	 * Re-validates the selection against the adapter. An empty selection moves to item 0. If the
	 * id moved, its new position is found by a linear scan. If the id is gone, the last item is
	 * chosen when the old position is at or past the new end (as when the last item goes);
	 * otherwise the selection is cleared.
	 */
	private void updateSelection() {

		/*
		 * Aktuelle Selektion bestimmen.
		 */
		int position = aItemPosition;

		long rowId = aItemId;

		if( (position == INVALID_POSITION) || (rowId == INVALID_ROW_ID) ) {

			/*
			 * Erste Element auswählen, wenn bisher noch keines existiert.
			 */
			if( getCount() > 0 ) {

				position = 0;

				rowId = getItemIdAtPosition(0);

			}

		} else if( (position >= getCount()) || (rowId != getItemIdAtPosition(position)) ) {

			/*
			 * Selektierte Position sicherheitshalber überprüfen.
			 */
			final T adapter = getAdapter();

			final int count = (adapter != null) ? adapter.getCount() : 0;

			int pos = INVALID_POSITION;

			for( int i = 0; i < count; i++ ) {

				if( adapter.getItemId(i) == rowId ) {

					/*
					 * Position gefunden!.
					 */
					pos = i;

					break;

				}

			}

			/*
			 * Passendes Element existiert nicht mehr?
			 */
			if( pos == INVALID_POSITION ) {

				/*
				 * Liegt die Position hinter dem Ende des Datenpools?
				 */
				if( (count <= position) && (count > 0) ) {

					/*
					 * Letztes Element auswählen.
					 */
					pos = count - 1;

					rowId = adapter.getItemId(pos);

				} else {

					/*
					 * Selektion entfernen.
					 */
					rowId = INVALID_ROW_ID;

				}

			}

			/*
			 * Position erst jetzt neu bestimmen.
			 */
			position = pos;

		}

		/*
		 * Wurde die Selektion verändert?
		 */
		if( (position != aItemPosition) || (rowId != aItemId) ) {

			/*
			 * Neue Selektion übernehmen und Anzeige erneuern.
			 */
			aItemId = rowId;

			aItemPosition = position;

			aDirty = true;

			aItemPopulated = false;

			requestLayout();

		} else if( !aItemPopulated ) {

			/*
			 * OnSelected-Callback anstoßen.
			 */
			final android.widget.AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();

			if( listener != null ) {

				if( rowId != INVALID_ROW_ID ) {

					/*
					 * View holen und aktive Selektion an diesem Element signalisieren.
					 */
					final View view = aViews.get(rowId);

					// aItemPopulated stays false without a view, so the notification is retried on
					// the next refresh.
					if( view != null ) {

						listener.onItemSelected(this, view, position, rowId);

						aItemPopulated = true;

					}

				} else {

					/*
					 * Keine Selektion.
					 */
					listener.onNothingSelected(this);

					aItemPopulated = true;

				}

			} else {

				/*
				 * Kein Bedarf am Signalisieren!
				 */
				aItemPopulated = true;

			}

		}

	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {

		/*
		 * Swipe-Gesten erkennen?
		 */
		boolean result = false;

		if( aSwipeEnabled ) {

			// The detector sees every event before the children, so a fling over a child still
			// pages. While paging, events are consumed and children get none.
			result = aGestureDetector.onTouchEvent(event);

			if( aPaging ) {

				/*
				 * Paging gestartet! Ereignis verbrauchen.
				 */
				result = true;

			} else {

				/*
				 * Event an Kinder weiterreichen.
				 */
				result = super.dispatchTouchEvent(event) || result;

			}

		} else {

			/*
			 * Event an Kinder weiterreichen.
			 */
			result = super.dispatchTouchEvent(event) || result;

		}

		return result;

	}

	@Override
	@SuppressLint( "ClickableViewAccessibility" )
	public boolean onTouchEvent(final MotionEvent event) {

		/*
		 * Swipe-Gesten erkennen?
		 */
		boolean result = false;

		if( aSwipeEnabled && (getCount() > 1) ) {

			/*
			 * GestureDetector durchlaufen lassen und reagieren, wenn eine gefunden wurde!
			 */
			if( aGestureDetector.onTouchEvent(event) ) {

				// onDown returns true, so the detector reports ACTION_DOWN as handled and this
				// view keeps the gesture; ancestors are asked not to intercept it.
				requestDisallowInterceptTouchEvent(true);

				result = true;

			} else {

				result = super.onTouchEvent(event);

			}

		} else {

			/*
			 * Standardbehandlung.
			 */
			result = super.onTouchEvent(event);

		}

		return result;

	}

	public boolean isSwipeEnabled() {

		/*
		 * Wird Swipe unterstützt.
		 */
		return aSwipeEnabled;

	}

	public void setSwipeEnabled(final boolean enabled) {

		/*
		 * Swipe unterstützen.
		 */
		aSwipeEnabled = enabled;

	}

	/**
	 * Advances to the next item; at the last item it wraps to 0 with the flip flag only when
	 * looping. The swipe listener is told in every case, with false when no paging started.
	 */
	protected boolean onSwipeLeft() {

		boolean result = false;

		/*
		 * Gibt es weitere Elemente?
		 */
		if( getCount() > 1 ) {

			/*
			 * Gültige Position erfragen.
			 */
			final int position = getSelectedItemPosition();

			if( position != -1 ) {

				/*
				 * Letztes Element erreicht?
				 */
				if( position + 1 == getCount() ) {

					/*
					 * Elemente im Loop?
					 */
					if( aLoop ) {

						/*
						 * Erstes Element auswählen.
						 */
						result = doPaging(0, true);

					}

				} else {

					/*
					 * Nächstes Element auswählen.
					 */
					result = doPaging(position + 1, false);

				}

			}

		}

		/*
		 * Swipe-Ereignis signalisieren.
		 */
		if( aSwipeListener != null ) {

			aSwipeListener.onSwipe(true, result);

		}

		return result;

	}

	/**
	 * Mirror of onSwipeLeft: at item 0 it wraps to the last item when looping.
	 */
	protected boolean onSwipeRight() {

		/*
		 * Gibt es weitere Elemente?
		 */
		boolean result = false;

		if( getCount() > 1 ) {

			/*
			 * Gültige Position erfragen.
			 */
			final int position = getSelectedItemPosition();

			if( position != -1 ) {

				/*
				 * Erstes Element erreicht?
				 */
				if( position == 0 ) {

					/*
					 * Elemente im Loop?
					 */
					if( aLoop ) {

						/*
						 * Letztes Element auswählen.
						 */
						result = doPaging(getCount() - 1, true);

					}

				} else {

					/*
					 * Vorheriges Element auswählen.
					 */
					result = doPaging(position - 1, false);

				}

			}

		}

		/*
		 * Swipe-Ereignis signalisieren.
		 */
		if( aSwipeListener != null ) {

			aSwipeListener.onSwipe(false, result);

		}

		return result;

	}

	/**
	 * A width change invalidates the pixel offsets baked into the cached animations; they are
	 * rebuilt on the next page change.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

		/*
		 * Basisklasse aufrufen.
		 */
		super.onSizeChanged(w, h, oldw, oldh);

		/*
		 * Ggf. Animationen neu bestimmen lassen.
		 */
		if( w != oldw ) {

			/*
			 * Animationen neu bestimmen lassen.
			 */
			aAnimationMoveInFromEast = aAnimationMoveInFromWest = aAnimationMoveOutToEast = aAnimationMoveOutToWest = null;

		}

	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {

		/*
		 * Basisklasse aufrufen.
		 */
		super.onConfigurationChanged(newConfig);

		/*
		 * Änderungen anwenden.
		 */
		requestLayout();

	}

	/**
	 * Blättert auf das vorherige View-Element. Existiert kein View-Element, bleibt der Rückgabewert <code>false</code>.
	 *
	 * @return <code>true</code>, wenn das View blättert. Das Blättern endet asynchron.
	 */
	public boolean doPagingPrevious() {

		/*
		 * Auf das vorherige View-Element blättern.
		 */
		return onSwipeRight();

	}

	/**
	 * Blättert auf das nächste View-Element. Existiert kein View-Element, bleibt der Rückgabewert <code>false</code>.
	 *
	 * @return <code>true</code>, wenn das View blättert. Das Blättern endet asynchron.
	 */
	public boolean doPagingNext() {

		/*
		 * Auf das nächste View-Element blättern.
		 */
		return onSwipeLeft();

	}

	@Override
	protected void onAttachedToWindow() {

		/*
		 * Basisklasse aufrufen ...
		 */
		super.onAttachedToWindow();

		/*
		 * View wurde am Window befestigt.
		 */
		aDetached = false;

		/*
		 * Inhalte ggf. neu setzen.
		 */
		if( aDirty ) {

			/*
			 * Views direkt aktualisieren.
			 */
			onRefresh();

		}

	}

	@Override
	protected void onDetachedFromWindow() {

		/*
		 * Basisklasse aufrufen ...
		 */
		super.onDetachedFromWindow();

		aDetached = true;

	}

	/**
	 * Ist das Loop-Flag gesetzt?
	 *
	 * @return <code>true</code>, wenn das Loop-Flag gesetzt ist.
	 */
	public boolean isLoop() {

		/*
		 * Loop-Flag ausgeben.
		 */
		return aLoop;

	}

	/**
	 * Setzt das Loop-Flag.
	 *
	 * @param loop <code>true</code>, wenn das Loop-Flag gesetzt werden soll.
	 */
	public void setLoop(final boolean loop) {

		/*
		 * Loop-Flag setzen.
		 */
		aLoop = loop;

	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private final float SWIPE_THRESHOLD;

		private final float SWIPE_VELOCITY_THRESHOLD;

		/**
		 * Both thresholds are 100 dp taken from the density once: at density 2 that is 200 px of
		 * travel and 200 px/s of velocity.
		 */
		public GestureListener(final Context context) {

			/*
			 * Konstruktor aufrufen.
			 */
			super();

			/*
			 * Plattformbezogene Konstanten ermitteln.
			 */
			SWIPE_THRESHOLD = (100f * context.getResources().getDisplayMetrics().density);

			SWIPE_VELOCITY_THRESHOLD = SWIPE_THRESHOLD;

		}

		@Override
		public boolean onDown(final MotionEvent e) {

			/*
			 * Berührung annehmen.
			 */
			return true;

		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

			/*
			 * Swipe-Gesten erkennen.
			 */
			final boolean result = false;

			// Exceptions from paging or listeners are logged rather than thrown into touch
			// dispatch. The fling is always reported as not consumed.
			try {

				final float diffY = e2.getY() - e1.getY();

				final float diffX = e2.getX() - e1.getX();

				if( Math.abs(diffX) > Math.abs(diffY) ) {

					// Only horizontal-dominant flings count. A positive diffX (finger moved right)
					// goes to the previous page.
					if( Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD ) {

						if( diffX > 0 ) {

							/*
							 * Bilder nach rechts blättern ...
							 */
							onSwipeRight();

						} else {

							/*
							 * Bilder nach links blättern ...
							 */
							onSwipeLeft();

						}

					}

				}

			} catch( final Exception ex ) {

				/*
				 * Fehler protokollieren.
				 */
				Log.e(this, ex);

			}

			/*
			 * Ereignis wird nicht als verbraucht gemeldet.
			 */
			return result;

		}

		/**
		 * Taps are ignored while a page animation runs.
		 */
		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {

			/*
			 * Signalisierte Klick-Ereignis verbrauchen.
			 */
			if( (!aPaging) && (getOnItemClickListener() != null) ) {

				/*
				 * OnItemClick signalisieren.
				 */
				getOnItemClickListener().onItemClick(ViewPager.this, getSelectedView(), getSelectedItemPosition(), getSelectedItemId());

				/*
				 * Klick-Ereignis verwertet.
				 */
				return true;

			}

			/*
			 * Klick-Ereignis nicht verwertet.
			 */
			return false;

		}

	};

	private class PagingDoneAdapter extends AnimationAdapter {

		/**
		 * The layout request is posted so it runs after this animation callback has returned.
		 */
		@Override
		public void onAnimationEnd(final Animation animation) {

			/*
			 * Paging abgeschlossen!
			 */
			aPaging = false;

			/*
			 * Views neu ausrichten.
			 */
			aDirty = true;

			/*
			 * Layout neu anfordern ...
			 */
			post(new Runnable() {

				@Override
				public void run() {

					/*
					 * Layout neu anfordern ..
					 */
					requestLayout();

				}

			});

		}

	};

	public interface OnSwipeListener {

		/**
		 * Signalisiert einen Swipe nach links ({@code left = true}) oder rechts ({@code left = false}).
		 *
		 * @param left Richtung des Swipes.
		 * @param paging Rückmeldung, ob Blättern möglich war.
		 */
		void onSwipe(final boolean left, final boolean paging);

	};

};
