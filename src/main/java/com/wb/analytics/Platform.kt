/*
 * Holds device, app and locale facts for the analytics code as one shared singleton, and offers
 * helpers that build ktor HTTP clients, open deep links and read the clock. setContextAndActivity
 * must run before anything that reads androidContext, since it fills the identifiers and then
 * calls refreshTrackingData. Identifier lookups catch their exceptions and yield an empty string,
 * so callers see "" for both failure and opt-out.
 */
package com.wb.analytics

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import com.wb.http.HMACPlugin
import com.wb.http.HMACPluginConfig
import com.wb.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random

object Platform {
    // androidContext is lateinit since it only gets set in setContextAndActivity

    var BUILD_ID : Int = 0


    val PLATFORM_NAME : String = "android"

    /**
     * Reading this before setContextAndActivity throws UninitializedPropertyAccessException, which
     * affects getAdvertisingId and activateDeepLink.
     */
    lateinit var androidContext: Context
    var androidActivity : Activity? = null
    var currentActivity : Activity? = null
    var MODEL_NAME : String = Build.MODEL
    val BRAND_NAME : String = Build.MANUFACTURER
    var VERSION : String = ""
    val OS_NAME : String = "Android"
    var OS_VERSION : String = Build.VERSION.RELEASE
    val OS_LANGUAGE : String = Locale.getDefault().language
    /**
     * Language and country joined by an underscore, e.g. "en" and "US" give "en_US"; a locale
     * without a country gives "en_".
     */
    val OS_LOCALE : String = Locale.getDefault().language+"_"+Locale.getDefault().country
    var OS_COUNTRY : String = ""
    var APP_NAME : String = ""
    val DEFAULT_STORE_NAME = "GooglePlay"
    var DEVICE_ID : String = ""
    var ADVERTISING_ID : String = ""
    var APP_SET_ID : String = ""
    /**
     * The first entry of SUPPORTED_ABIS is the device's most preferred ABI; "unknown" is used when
     * none is listed.
     */
    var OS_ARCH : String = Build.SUPPORTED_ABIS?.firstOrNull() ?: "unknown"
    var OS_BUILD : String = "Build/"+Build.ID

    // Stores the context and activity and reads the app, locale and device identifiers from them
    fun setContextAndActivity(ctx : Context, act : Activity?){
        androidContext = ctx
        androidActivity = act
        currentActivity = act

        APP_NAME = ctx.applicationContext.packageName
        val packageInfo = ctx.applicationContext.packageManager.getPackageInfo( APP_NAME , 0)
        VERSION = packageInfo.versionName ?: "unknown"
        BUILD_ID = packageInfo.versionCode
        OS_COUNTRY = ctx.resources.configuration.locale.country
        DEVICE_ID = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ANDROID_ID
        )

        // TODO: these could block...we need to be careful to minimize what settings
        // we depend on
        APP_SET_ID = getAppSetId(ctx)

        // Runs last because getAdvertisingId reads androidContext, which is only set at the top of
        // this method.
        refreshTrackingData()
    }

    private val log = Log("Platform")

    private fun getAdvertisingId() : String {
        try {
            // This call blocks and throws IllegalStateException on the main thread; that case
            // falls into the catch and yields "".
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
                androidContext
            )
            // An opted-out user gets "" just like a failed lookup, so the two cases cannot be told
            // apart afterwards.
            if (adInfo.isLimitAdTrackingEnabled) {
                if (log.isEnabled(Log.Level.DEBUG)) log.actualLog(
                    Log.Level.DEBUG,
                    "setAdvertisingId: user opted out of ad tracking"
                )
                return ""
            } else {
                return adInfo.id ?: ""
            }
        } catch (e: Exception) {
            if (log.isEnabled(Log.Level.DEBUG)) log.actualLog(
                Log.Level.DEBUG,
                "setAdvertisingId could not load advertising id: " + e.message
            )
            return ""
        }
    }

    private fun getAppSetId(ctx: Context): String {
        val appSetIdClient = AppSet.getClient(ctx)

        try {
            // A timeout, a failed task or a call from the main thread throws here and is turned
            // into "".
            val appSetIdInfo = Tasks.await(appSetIdClient.appSetIdInfo, 2, TimeUnit.SECONDS)
            return appSetIdInfo.id
        } catch (e: Exception) {
            if (log.isEnabled(Log.Level.DEBUG)) log.actualLog(
                Log.Level.DEBUG,
                "appset id: Unable to get app set id: " + e.message
            )
            return ""
        }
    }

    fun uuid() : String {
        return UUID.randomUUID().toString()
    }

    fun createHttpClient() : HttpClient {
        return HttpClient(Android){
            install(ContentNegotiation){
                // Unknown response fields are dropped, lenient parsing accepts loosely formed
                // JSON, and ContentType.Any applies this converter whatever content type the
                // server sends.
                json(Json{
                    useAlternativeNames = false
                    ignoreUnknownKeys=true
                    isLenient=true
                }, ContentType.Any)
            }
        }
    }

    fun createHMACHttpClient(cfg : HMACPluginConfig) : HttpClient {
        return HttpClient(Android){
            install(ContentNegotiation){
                json(Json{
                    useAlternativeNames = false
                    ignoreUnknownKeys=true
                    isLenient=true
                }, ContentType.Any)
            }
            // Every signing setting is copied field by field from cfg, so a new config field must
            // also be added here to take effect.
            install(HMACPlugin){
                log = cfg.log
                dateSuffix = cfg.dateSuffix
                pathSuffix = cfg.pathSuffix
                signingKey = cfg.signingKey
                methodSuffix = cfg.methodSuffix
                signatureHeader = cfg.signatureHeader
            }
        }
    }

    /**
     * Can be called again after setup to pick up a changed ad tracking choice.
     */
    fun refreshTrackingData(){
        Platform.ADVERTISING_ID = getAdvertisingId()
    }

    fun decodePushToken(tok : Any) : String {
        // assume Android always gives a string
        return tok.toString()
    }

    fun activateDeepLink(url : String){
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Together these bring an existing instance of the target activity to the top instead of
        // stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT rarely
        // replaces an earlier one.
        val pendingIntent = PendingIntent.getActivity(
            androidContext, Random.nextInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        )
        pendingIntent.send()
    }

    fun getTimeMillis() : Long {
        // Returns wall-clock milliseconds since the Unix epoch.
        return io.ktor.util.date.getTimeMillis()
    }
}
