/*
 * Builds its screen in onCreate by passing the default top navigation layout and the URL main
 * frame layout to setupLayout.
 */
package de.evlator.tvdigital.app;

import android.os.Bundle;

import de.lorvanix.tvdigital.R;

public abstract class AbstractURLActivity extends AbstractPhoneKlackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.navigation_top_default, -1, -1, -1, -1, R.layout.mainframe_url);
    }

}
