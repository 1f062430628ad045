package com.wb.analytics.thirdparty.onetrust

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.wb.util.Log

class OTActivity : AppCompatActivity() {
    private val log = Log("Onetrust")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an "action" extra this defaults to 3, the preference center. Any value other
        // than 2 or 3 shows nothing, as does a null sdk.
        var action = intent.getIntExtra("action", 3)
        when (action) {
            2 -> {
                if (log.isEnabled(Log.Level.INFO))
                    log.actualLog(Log.Level.INFO, "Showing banner dialog (forced)")
                PlatformOneTrust.sdk?.showBannerUI(this)
            }
            3 -> {
                if (log.isEnabled(Log.Level.INFO))
                    log.actualLog(Log.Level.INFO, "Showing preferences dialog")
                PlatformOneTrust.sdk?.showPreferenceCenterUI(this)
            }
        }
    }
}
