/*
 * Shows the imprint page in a web view under a top bar that has a back button and no logo, as the
 * base for the phone and tablet screens. onCreate builds the layout and hides the privacy button
 * group. onResume reloads the page each time the screen returns, using about:blank when no imprint
 * URL is set, and records a page view.
 */
package de.evlator.tvdigital.app

import android.os.Bundle
import android.view.View
import de.lorvanix.tvdigital.R
import de.evlator.gong.app.AbstractApplication
import de.evlator.gong.model.KlackViewEnum
import de.evlator.gong.ui.WebView
import de.evlator.tvdigital.model.AppConfig

abstract class ImprintActivity : AbstractPhoneKlackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupLayout(R.layout.navigation_top_default, -1, -1, -1, -1, R.layout.subframe_webview)

        findViewById<View>(R.id.group_btn_privacy)?.let {
            it.visibility = View.GONE
        }

        if (AbstractApplication.getInstance().isTabletApp) {
            (findViewById<View>(de.lorvanix.base.R.id.webview) as? WebView)?.settings?.minimumLogicalFontSize = 30
        }

        setNavigationItemSelected(getCurrentKlackView(), true, true)

        setTopTitle("Impressum")
        setTopLogoEnabled(false)
        setTopBackEnabled(true)
    }

    override fun getCurrentKlackView(): KlackViewEnum {
        return KlackViewEnum.impressum
    }

    override fun onResume() {
        super.onResume()

        // open impressum page in webview
        val url = AppConfig.getImprintUrl() ?: "about:blank"
        (findViewById<View>(de.lorvanix.base.R.id.webview) as? WebView)?.loadUrl(url)

        // start tracking
        trackPageView("Informationen/Impressum")

        // Marks the imprint entry again on each resume, this time passing false as the last flag.
        setNavigationItemSelected(KlackViewEnum.impressum, true, false)
    }
}
