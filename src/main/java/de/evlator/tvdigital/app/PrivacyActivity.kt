/*
 * Shows the privacy page in a web view under a top bar with a back button, and lets the privacy
 * button reopen the consent tool. Each resume reloads the page and records a page view.
 */
package de.evlator.tvdigital.app

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import de.lorvanix.tvdigital.R
import de.evlator.gong.cmp.CMPWrapper
import de.evlator.gong.model.AbstractAppConfig
import de.evlator.gong.model.KlackViewEnum

abstract class PrivacyActivity : AbstractPhoneKlackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupLayout(R.layout.navigation_top_default, -1, -1, -1, -1, R.layout.subframe_webview)

        setNavigationItemSelected(getCurrentKlackView(), true, true)

        setTopTitle("Datenschutz")
        setTopLogoEnabled(false)
        setTopBackEnabled(true)

        // Each tap opens the consent tool over this activity.
        findViewById<View>(R.id.btn_privacy)?.setOnClickListener { _ ->
            CMPWrapper.showConsentToolSdk(this as FragmentActivity)
        }
    }

    override fun getCurrentKlackView(): KlackViewEnum {
        return KlackViewEnum.privacy
    }

    override fun onResume() {
        super.onResume()

        // open privacy page in webview
        val webView = findViewById<View>(de.lorvanix.base.R.id.webview)
        val privacyUrl = AbstractAppConfig.getPrivacyUrl()

        // The page loads only when the view is an android.webkit.WebView and a privacy URL is set.
        // Otherwise the view keeps its earlier content, and tracking still runs.
        if (webView is WebView && privacyUrl != null) {
            webView.loadUrl(privacyUrl)
        }

        // start tracking
        trackPageView("Informationen/Datenschutz")
    }
}
