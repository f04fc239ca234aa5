/*
 * Builds a one-screen activity with no layout file: a padded TextView, filled from one format
 * string with the build's version, flavour, org and server, is set as the whole content.
 */
package co.valmera.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import helpers.AppInfo
import modules.ApplicationModule

/** Shows this build's facts (version, flavour, organisation, server) for development builds. */
class ValmeraBuildInfo : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.build_info)
        // 16 dp turned into pixels; at density 2.0 it is 32, and toInt drops any fraction, so 16 ×
        // 1.33 gives 21.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val text = TextView(this)
        text.setPadding(padding, padding, padding, padding)
        text.text = getString(
            R.string.build_info_text, AppInfo.getVersionName(), AppInfo.getVersionCode(), AppInfo.getFlavorName(),
            AppInfo.getOrgCode(), AppInfo.getOrgId(), ApplicationModule.baseUrl(this)
        )
        setContentView(text)
    }
}
