/*
 * Activity that reads an integer action from its launching intent and asks the shared
 * PlatformOneTrust.sdk to show either the forced banner or the preference center, passing itself
 * as the host.
 */
package com.wb.analytics.thirdparty.onetrust

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.wb.util.Log

class OTActivity : AppCompatActivity() {
    private val log = Log("Onetrust")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra defaults to the preferences action. Any other value matches neither
        // branch and shows nothing, as does a null sdk.
        var action = intent.getIntExtra(PlatformOneTrust.ACTION_FIELD, PlatformOneTrust.SHOW_PREFERENCES_ACTION)
        when (action) {
            PlatformOneTrust.SHOW_BANNER_ACTION_FORCE -> {
                if (log.isEnabled(Log.Level.INFO))
                    log.actualLog(Log.Level.INFO, "Showing banner dialog (forced)")
                PlatformOneTrust.sdk?.showBannerUI(this)
            }
            PlatformOneTrust.SHOW_PREFERENCES_ACTION -> {
                if (log.isEnabled(Log.Level.INFO))
                    log.actualLog(Log.Level.INFO, "Showing preferences dialog")
                PlatformOneTrust.sdk?.showPreferenceCenterUI(this)
            }
        }
    }
}
