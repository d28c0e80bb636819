/*
 * Shows the user's remembered broadcasts, the TV planner, on top of AbstractBroadcastActivty.
 * onCreate sets up the layout and navigation and configures the broadcast view. It then passes the
 * launch intent through onNewIntent, which opens details when an alarm broadcast id is present.
 * onRefreshRasters loads the remembered broadcasts and toggles an empty-state view. Removing an
 * entry goes through a confirmation popup that sends DontRemember to the session handler with this
 * activity as the listener, and either reply triggers doRefresh.
 */
package de.evlator.tvdigital.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.tvdigital.ui.AbstractBroadcastView;
import de.evlator.tvdigital.ui.ProgramBroadcastView;
import de.evlator.ui.dialog.PopupDialog;

public class TVPlanerNGActivity extends AbstractBroadcastActivty implements SessionHandler.WatchItemListener {
	
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		setupLayout(R.layout.navigation_top_default, -1, 0, 0, 0, 0);
		setNavigationItemSelected(KlackViewEnum.tvplaner, true, true);

		adjustNavTop();
		adjustNavBottom();

		// Watch-item highlighting is turned off; aRasterBroadcastView may be null, and only a
		// ProgramBroadcastView also gets day headers and per-row remove buttons.
		if(aRasterBroadcastView!=null) aRasterBroadcastView.setWatchItemHighlightEnabled(false);
		if(aRasterBroadcastView instanceof ProgramBroadcastView) {
			((ProgramBroadcastView) aRasterBroadcastView).setAddDayHeader(true);
			((ProgramBroadcastView) aRasterBroadcastView).setShowRemoveBtn(true);
		}

		// At the end call onNewIntent
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent!=null) {
			// An alarm launch carries the broadcast id and time; without an id nothing is opened.
			final long itemId = intent.getLongExtra("alarmBroadcastId", -1L);
			if(itemId!=-1L) {
				// The id is removed before setIntent stores the intent, so the same intent does
				// not open the details a second time.
				intent.removeExtra("alarmBroadcastId");
				final int itemTime = intent.getIntExtra("alarmBroadcastTime", -1);
				onShowDetails(itemId, itemTime, getString(de.lorvanix.base.R.string.user_agent_url_format, getString(de.lorvanix.base.R.string.user_agent_uri_tvplaner)));
			}
		}
		// Stored even when null, so getIntent always returns the most recent intent.
		setIntent(intent);
	}

	private void adjustNavBottom() {
		// The bottom navigation is hidden whenever the layout contains it.
		View s = findViewById(R.id.navigation_bottom_default);
		if(s!=null) s.setVisibility(View.GONE);
	}

	private void adjustNavTop() {

		setTopLogoEnabled(false);
		setTopBackEnabled(true);

		setTopTitle("TV-Planer");
		setNavigationTopBorderColor(Color.WHITE);

		setViewNavShadow(false);
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.tvplaner;
	}
	
	@Override
	protected void onRefreshRasters() {
		// Each refresh replaces the data set with a newly obtained list of remembered broadcasts.
		aDataCurrentBroadcasts = BroadcastDataNG.obtainRememberBroadcasts();
		aRasterBroadcastView.setData(aDataCurrentBroadcasts);
		
		if (aDataCurrentBroadcasts.rowCount == 0) {
			showEmptyResult(true);
		}else{
			showEmptyResult(false);
		}
	}
	
	private void showEmptyResult(boolean pShow) {
		View v;
		if (pShow) {
			// Showing the empty state may inflate its view, while hiding it only looks it up, so
			// the view is never inflated just to be hidden.
			v = findViewByIdInflated(null, R.id.subframe_remember_empty);
			if(v!=null) { v.setVisibility(View.VISIBLE); }
		} else {
			v = findViewById(R.id.subframe_remember_empty);
			if(v!=null) { v.setVisibility(View.GONE); }
		}
	}
	
	@Override
	protected void onTrackRasters() {
		trackPageView("TVPlaner/", null);
	}
	
	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_program_ng;
	}

	@Override
	public void onBroadcastClicked(BroadcastNG pBroadcast, AbstractBroadcastView.BroadcastMarker pMarker) {
		// Passes the current data set, presumably so the detail screen can page through the same
		// broadcasts. On a tablet the details open in the drawer.
		onShowDetails(pBroadcast.id, -1, null, aDataCurrentBroadcasts);
	}

	/**
	 * Does nothing for a null broadcast. On "yes" the listener is told first, then the
	 * DontRemember request is sent, and the list refreshes once the session handler reports back.
	 */
	public void onBroadcastDontRemember(final BroadcastNG pBroadcast, final int pTouchY, final int pElementTop, final int pElementBottom, final IOnBroadcastDontRememberListener pListener) {
		if(pBroadcast!=null) {
			final PopupDialog dialog = new PopupDialog(this, de.lorvanix.base.R.style.Theme_Dialog_Question_Login);
			final View view = View.inflate(this, R.layout.popup_question_broadcast_delete, null);
			View v = view.findViewById(de.lorvanix.base.R.id.popupdialog_button_no);
			if(v!=null) v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			v = view.findViewById(de.lorvanix.base.R.id.popupdialog_button_yes);
			// The activity is captured so the inner click listener can pass it as both context and
			// WatchItemListener.
			if(v!=null) { final TVPlanerNGActivity context = this; v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(pListener!=null) {
						pListener.onBroadcastDontRememberDone(pBroadcast);
					}
					AbstractApplication.getSessionHandler(context).watchItem(pBroadcast.id, RememberType.DontRemember, context);
					dialog.dismiss();
				}
			}); }
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.setTitle(null);
			dialog.setCanceledOnTouchOutside(true);

			// Place the dialog below the element's top, offset by half the inner height
			final int innerHeight = (int)(76f * getResources().getDisplayMetrics().density);
			final int gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			// 76 dp is converted to pixels, so at density 2.0 innerHeight is 152 and the dialog
			// top sits 76 px below pElementTop.
			final int top = pElementTop + innerHeight/2;
			// A failure while positioning is ignored, and the dialog then shows at its default
			// position.
			try {
				WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
				wmlp.gravity = gravity;
				wmlp.y = top;
				dialog.getWindow().setAttributes(wmlp);
			} catch(Throwable t) {
			}
			dialog.show();
		}
	}
	
	@Override
	public void onWatchItemSuccess(final String pMessage, final ModificationResult pResult) {
		// Success and failure both reload the list, so it matches the stored state either way.
		doRefresh();
	}
	
	@Override
	public void onWatchItemFailure(final String pMessage, final ModificationResult pResult) {
		doRefresh();
	}

	/**
	 * Notified when the user confirms removal, before the request is sent.
	 */
	public static interface IOnBroadcastDontRememberListener {

		void onBroadcastDontRememberDone(final BroadcastNG pBroadcast);
	}

}
