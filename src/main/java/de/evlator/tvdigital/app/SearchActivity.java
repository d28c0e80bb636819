/*
 * Runs a search form made of title, description and actor fields plus a channel-group selector.
 * The form state lives in this activity's own intent extras, which onSearch writes,
 * onResetSearchClicked clears and doUpdateFields copies back into the views. onSearch checks the
 * input after passing it through Helper.mangleSearchString and shows a German message when a check
 * fails. If the layout has a result web view, it builds a query URL and loads it there; otherwise
 * it starts the activity that ActivityDistributor picks for the search view.
 */
package de.evlator.tvdigital.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.ui.WebView;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.util.Helper;

public class SearchActivity extends AbstractPhoneKlackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_search, -1, -1, -1, R.layout.mainframe_search);
		setNavigationItemSelected(KlackViewEnum.search, true, true);
		setPrimaryTitle(R.string.searchHeader);
		((AdapterView<AbstractItemAdapter<ChannelGroup>>)findViewById(R.id.searchChannelGroup)).setAdapter(getSession().getCurrentChannelGroupAdapter());
		// Must run after the adapter is set on the line above, because doUpdateFields selects a
		// position through getAdapter().
		doUpdateFields();
		
		// Gives the title field focus when the layout has it.
		View aFirstFocus = findViewById(R.id.searchTitle);
		if(aFirstFocus!=null){ aFirstFocus.requestFocus(); }
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.search;
	}

	public void onSearch(View v) {
		final Intent intent = getIntent();

		final String title = ((TextView)findViewById(R.id.searchTitle)).getText().toString();
		final String description = ((TextView)findViewById(R.id.searchDescription)).getText().toString();
		final String actor = ((TextView)findViewById(R.id.searchActor)).getText().toString();

		// An empty field removes its extra so an older value does not carry over into the query or
		// the restored form.
		if(title.length()>0) intent.putExtra("searchTitle", title);
		else intent.removeExtra("searchTitle");
		if(description.length()>0) intent.putExtra("searchDescription", description);
		else intent.removeExtra("searchDescription");
		if(actor.length()>0) intent.putExtra("searchActor", actor);
		else intent.removeExtra("searchActor");
		
		// The selected item id is narrowed to a short and stored even when every text field is
		// empty.
		intent.putExtra("searchChannelGroup", (short)((AdapterView<?>)findViewById(R.id.searchChannelGroup)).getSelectedItemId());

		// A null result from Helper.mangleSearchString counts as an empty field in the checks
		// below.
		final String title_ = Helper.mangleSearchString(title, false);
		final String description_ = Helper.mangleSearchString(description, false); 
		final String actor_ = Helper.mangleSearchString(actor, false);

		// Each filled field must keep at least two characters that are neither '*' nor a space: "a
		// *" gives 3 - 1 - 1 = 1 and is rejected, while "ab*" gives 2 and passes. Only the first
		// failing check shows its message.
		if(title_==null && description_==null && actor_==null) {
			setShortMessage("Mindestens ein Suchfeld muss ausgef\u00fcllt sein.");
		} else if(title_!=null && title_.length()-Helper.countCharIn(title_, '*')-Helper.countCharIn(title_, ' ') < 2) {
			setShortMessage("Titel muss mindestens zwei Zeichen beinhalten.");
		} else if(description_!=null && description_.length()-Helper.countCharIn(description_, '*')-Helper.countCharIn(description_, ' ') < 2) {
			setShortMessage("Beschreibung muss mindestens zwei Zeichen beinhalten.");
		} else if(actor_!=null && actor_.length()-Helper.countCharIn(actor_, '*')-Helper.countCharIn(actor_, ' ') < 2) {
			setShortMessage("Schauspieler muss mindestens zwei Zeichen beinhalten.");
		} else {
			// The keyboard is hidden only once the input has passed every check.
			SoftInputUtil.hideSoftKeyboardRecursive(getOnScreen(R.layout.mainframe_search));
			// Only some layouts include the result web view; without it the search is handed to
			// another activity.
			View aSearchResultView = findViewById(R.id.webview_search_results);
			if(aSearchResultView!=null) {
				String parameters = "";
				if(intent.hasExtra("searchTitle")) {
					String value = intent.getStringExtra("searchTitle");
					value = Helper.mangleSearchString(value, false);
					if(value!=null && value.length()>0) parameters += "&title="+Uri.encode(value);
				}
				if(intent.hasExtra("searchDescription")) {
					String value = intent.getStringExtra("searchDescription");
					value = Helper.mangleSearchString(value, false);
					if(value!=null && value.length()>0) parameters += "&longText="+Uri.encode(value);
				}
				if(intent.hasExtra("searchActor")) {
					String value = intent.getStringExtra("searchActor");
					value = Helper.mangleSearchString(value, false);
					if(value!=null && value.length()>0) parameters += "&person="+Uri.encode(value);
				}
				
				// With no text parameter a blank page is loaded instead of a query, which clears
				// the previous results.
				if(parameters.length()>0) {
					if(intent.hasExtra("searchChannelGroup")) {
						// stationType is added only alongside a text parameter and defaults to 0.
						parameters += "&stationType="+intent.getShortExtra("searchChannelGroup", (short)0);
					}
					
					String url = getString(de.lorvanix.base.R.string.user_agent_url_format, getString(de.lorvanix.base.R.string.user_agent_uri_search));
					// Joins with '?' when the base URL has no query yet and with '&' otherwise,
					// e.g. base + "?title=ab&stationType=0".
					url = url+(url.indexOf('?')!=-1?'&':'?')+parameters.substring(1);

					// search=suchen always comes last.
					url += "&search=suchen";

					WebView.loadUrl(aSearchResultView, url);
				} else {
					// "Delete" last search result
					WebView.loadUrl(aSearchResultView, "about:blank");
				}
			} else {
				// Passes this activity's intent, which now holds the search extras, to the target
				// chosen for the search view.
				final Intent data = createIntent(this, ActivityDistributor.getDACByView(this, KlackViewEnum.search));
				startActivity(data);
			}
		}
	}

	/**
	 * Clears all four stored values and then rewrites the form, which empties the fields and
	 * selects the group whose id is 0.
	 */
	public void onResetSearchClicked(View v) {
		final Intent intent = getIntent();
		intent.removeExtra("searchTitle");
		intent.removeExtra("searchDescription");
		intent.removeExtra("searchActor");
		intent.removeExtra("searchChannelGroup");

		doUpdateFields();
	}

	public void onChannelGroupModeChanged(CompoundButton pButton, boolean pUser) {
		// Drops the stored group and selects the item whose id is 0, the same default
		// doUpdateFields uses.
		getIntent().removeExtra("searchChannelGroup");
		@SuppressWarnings("unchecked") AdapterView<AbstractItemAdapter<ChannelGroup>> ar = (AdapterView<AbstractItemAdapter<ChannelGroup>>)findViewById(R.id.searchChannelGroup);
		ar.setSelection(ar.getAdapter().getItemPosition(0L));			
	}

	/**
	 * Copies the stored extras into the views; each field is written only when its text actually
	 * differs, and a missing value becomes "".
	 */
	private void doUpdateFields() {
		final Intent intent = getIntent();

		TextView tv = (TextView)findViewById(R.id.searchTitle);
		final String title = Helper.selectNotNull(intent.getStringExtra("searchTitle"), "");
		if(!title.equals(Helper.selectNotNull(tv.getText(), "").toString())) {
			tv.setText(title);
		}

		tv = (TextView)findViewById(R.id.searchDescription);
		final String description = Helper.selectNotNull(intent.getStringExtra("searchDescription"), "");
		if(!description.equals(Helper.selectNotNull(tv.getText(), "").toString())) {
			tv.setText(description);
		}

		tv = (TextView)findViewById(R.id.searchActor);
		final String actor = Helper.selectNotNull(intent.getStringExtra("searchActor"), "");
		if(!actor.equals(Helper.selectNotNull(tv.getText(), "").toString())) {
			tv.setText(actor);
		}

		@SuppressWarnings("unchecked") AdapterView<AbstractItemAdapter<ChannelGroup>> ar = (AdapterView<AbstractItemAdapter<ChannelGroup>>)findViewById(R.id.searchChannelGroup);
		// With no stored group, the item whose id is 0 is selected.
		ar.setSelection(ar.getAdapter().getItemPosition(intent.getShortExtra("searchChannelGroup", (short)0)));
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// Records a page view on every refresh.
		trackPageView("Suche/", null);
	}

}
