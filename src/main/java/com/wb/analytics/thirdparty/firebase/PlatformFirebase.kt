package com.wb.analytics.thirdparty.firebase

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.wb.analytics.Platform
import com.wb.util.Log
import org.json.JSONException

/**
 * Platform implementation for Firebase.
 */
class PlatformFirebase (
        appId: String,
        gcmSenderId: String,
        apiKey: String,
        projectId: String) {

    val log = Log("Firebase")

    /**
     * Stays unset if getInstance failed during init, and any later access then throws.
     */
    lateinit var firebaseAnalytics : FirebaseAnalytics

    init {

        // The same wrapped context is passed to both initializeApp and getInstance below.
        val wrapper = FirebaseContextWrapper.wrap(Platform.androidContext, appId)

        val builder = FirebaseOptions.Builder()
        // Empty strings leave that option unset on the builder.
        if (appId.isNotEmpty()) {
            builder.setApplicationId(appId)
        }
        if (gcmSenderId.isNotEmpty()) {
            builder.setGcmSenderId(gcmSenderId)
        }
        if (apiKey.isNotEmpty()) {
            builder.setApiKey(apiKey)
        }
        if (projectId.isNotEmpty()) {
            builder.setProjectId(projectId)
        }
        try {
            // Any exception here is logged at info level only, so setup goes on to fetch the
            // analytics instance. build() throws when no appId was set.
            val firebaseOptions = builder.build()
            FirebaseApp.initializeApp(wrapper, firebaseOptions, "[DEFAULT]")
        } catch (e: Exception) {
            log.i {
                "Firebase init failed. Already initialized?"
            }
        }

        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(wrapper)
            // Collection is enabled only when an appId was supplied.
            firebaseAnalytics.setAnalyticsCollectionEnabled(appId.isNotEmpty())
        } catch (e: Exception) {

            val errString  = "Failed to get FirebaseAnalytics instance."
            log.e{  errString }
            Log.queueErrorString(errString)
        }
    }

    fun shutdown() {
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
    }

    fun track(eventName: String, data: Map<String, Any?>) {
        val bundle = convertMapToBundle(data)
        firebaseAnalytics.logEvent(eventName, bundle)
    }

    fun identify (userId: String, userName: String) {
        firebaseAnalytics.setUserId(userId)
        firebaseAnalytics.setUserProperty("firstName",userName)
    }

    /**
     * Track an email.
     *
     * @param[email] The email.
     */
    fun trackEmail (email: String) {
        // trackEmail not implemented on Firebase.
    }

    /**
     * Return the firebase version
     *
     * @return  the version, always "unknown".
     */
    fun getVersion() : String
    {
        return "unknown"
    }

    fun onNewIntent (ctx: Context, newIntent: Intent) {
        // Nothing to do on Firebase.
    }

    /**
     * Function to convert from the map of variant to bundle
     *
     * @param theMap a map of objects
     * @return bundle of the initial map
     */
    fun convertMapToBundle (theMap: Map<String, Any?>) : Bundle
    {
        val retObj = Bundle()

        try {

            for (key in theMap.keys) {
                // Entries without a value are skipped
                val value = theMap[key] ?: continue

                // Matching is on the exact simple class name, and a Kotlin Int is boxed as
                // Integer; any Map matches "Map". Any other class falls to the else branch, which
                // stores its class name as a string.
                when (if (value is Map<*, *>) "Map" else value.javaClass.simpleName) {
                    "String"  -> retObj.putString(key, value as String)
                    "Boolean" -> retObj.putBoolean(key, value as Boolean)
                    "Integer" -> retObj.putInt(key, value as Int)
                    "Long"    -> retObj.putLong(key, value as Long)
                    "Double"  -> retObj.putDouble(key, value as Double)
                    "Float"   -> retObj.putFloat(key, value as Float)
                    "Map"     -> retObj.putBundle(key, convertMapToBundle(value as Map<String, Any?>))
                    else      -> retObj.putString(key, value.javaClass.name)
                }
            }
        }
        catch (e: JSONException) {
            val errString = "Failed to convert map to bundle"
            log.e { errString }
            Log.queueErrorString(errString)
            e.printStackTrace()
        }
        // If the loop stops early, the entries already added are still returned.
        return retObj
    }
}
