// Stand-in for the Marketing Cloud SDK's entry point (com.salesforce.marketingcloud.sfmcsdk, not
// served). configure keeps the module config, makes the push module (MarketingCloudSdk) when the
// config has one and reports success (status 1) through its callback; requestSdk hands the SDK to
// its callback once configured (at once when it is). The SDK keeps the tracked events, the profile
// (identity) and the CDP consent. It sends nothing; a test or the example reads the state back from
// SFMCSdk.instance. Only the members the code calls.
package com.salesforce.marketingcloud.sfmcsdk

import android.content.Context
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.cdp.CdpConfig
import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.sfmcsdk.components.events.Event
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogLevel
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class SFMCSdkModuleConfig private constructor(val pushModuleConfig: MarketingCloudConfig?, val cdpModuleConfig: CdpConfig?) {
    class Builder {
        var pushModuleConfig: MarketingCloudConfig? = null
        var cdpModuleConfig: CdpConfig? = null

        fun build() = SFMCSdkModuleConfig(pushModuleConfig, cdpModuleConfig)
    }
}

/** What configure reports: 1 is success. */
class InitializationStatus(val status: Int)

class Identity {
    @Volatile var profileId: String? = null; private set
    val profileAttributes = ConcurrentHashMap<String, String>()

    fun setProfileId(id: String) { profileId = id }

    fun setProfileAttribute(key: String, value: String) { profileAttributes[key] = value }
}

class CdpModule {
    @Volatile var consent = Consent.PENDING
}

class SFMCSdk private constructor(val config: SFMCSdkModuleConfig, val pushModule: MarketingCloudSdk?) {
    val identity = Identity()
    val trackedEvents = CopyOnWriteArrayList<Event>()
    private val cdpModule = config.cdpModuleConfig?.let { CdpModule() }

    fun mp(ready: (MarketingCloudSdk) -> Unit) { pushModule?.let(ready) }

    fun cdp(ready: (CdpModule) -> Unit) { cdpModule?.let(ready) }

    companion object {
        private val waiting = mutableListOf<(SFMCSdk) -> Unit>()
        @Volatile var instance: SFMCSdk? = null; private set
        @Volatile private var logLevel = LogLevel.ERROR
        @Volatile private var logListener: LogListener? = null

        @JvmStatic
        fun setLogging(level: LogLevel, listener: LogListener?) {
            logLevel = level
            logListener = listener
        }

        @JvmStatic
        fun configure(context: Context, config: SFMCSdkModuleConfig, onInitialized: (InitializationStatus) -> Unit) {
            val sdk = SFMCSdk(config, config.pushModuleConfig?.let { MarketingCloudSdk(context.applicationContext, it) })
            val ready = synchronized(waiting) {
                instance = sdk
                waiting.toList().also { waiting.clear() }
            }
            if (logLevel <= LogLevel.INFO) logListener?.out(LogLevel.INFO, "SFMCSdk", "configured", null)
            // The callback runs at once on the calling thread and always reports success, before
            // any callbacks queued by requestSdk run. The real SDK sets up its modules in the
            // background and can report a failure.
            onInitialized(InitializationStatus(1))
            ready.forEach { it(sdk) }
        }

        @JvmStatic
        fun requestSdk(ready: (SFMCSdk) -> Unit) {
            val sdk = synchronized(waiting) { instance ?: null.also { waiting.add(ready) } }
            sdk?.let(ready)
        }

        @JvmStatic
        fun track(vararg events: Event) {
            requestSdk { it.trackedEvents.addAll(events) }
        }
    }
}
