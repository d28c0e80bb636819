/*
 * Phone klack screen that shows the projection main frame and adds nothing to refresh.
 */
package de.evlator.tvdigital.app;

import de.lorvanix.tvdigital.R;

public class ProjectionActivity extends AbstractPhoneKlackActivity {


	@Override
	protected void setupLayout() {
		super.setupLayout();

        setMainFrame(R.layout.mainframe_projection);
	}

    @Override
    public void onRefresh() {
        super.onRefresh();

    }
}
