/*
 * Tablet variant of the imprint screen: after the base onResume has loaded the page, it sets the
 * web view's text size to SMALLEST.
 */
package de.evlator.tvdigital.app

import android.view.View
import android.webkit.WebSettings
import de.lorvanix.base.R
import de.evlator.gong.ui.WebView

class ImprintActivityTablet : ImprintActivity() {

    override fun onResume() {
        super.onResume()

        (findViewById<View>(R.id.webview) as? WebView)?.apply {
            settings.textSize = WebSettings.TextSize.SMALLEST
        }
    }
}
