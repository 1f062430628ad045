/*
 * Application subclass whose base context is the given Context, usually the resource-overriding
 * wrapper. Lifecycle callbacks and callback registration are forwarded to the real Application. It
 * can therefore stand in wherever an Application is expected while still answering resource and
 * context calls through ctx.
 */
package com.wb.analytics.thirdparty.firebase

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration

internal class FirebaseApplicationWrapper(
    private val ctx: Context,
    private val base: Application,
) : Application() {
    init {
        // Attaching in init makes the ContextWrapper methods inherited by this object resolve
        // through ctx from construction on, before any caller can use it.
        attachBaseContext(ctx)
    }

    override fun onConfigurationChanged(newConfig: Configuration) = base.onConfigurationChanged(newConfig)
    override fun onCreate() = base.onCreate()
    override fun onLowMemory() = base.onLowMemory()
    override fun onTerminate() = base.onTerminate()
    override fun onTrimMemory(level: Int) = base.onTrimMemory(level)
    /**
     * Registrations go to the real Application, so listeners fire on its actual lifecycle rather
     * than on this wrapper, which the system never drives.
     */
    override fun registerActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks) =
        base.registerActivityLifecycleCallbacks(callback)
    override fun registerComponentCallbacks(callback: ComponentCallbacks) =
        base.registerComponentCallbacks(callback)
    override fun registerOnProvideAssistDataListener(callback: OnProvideAssistDataListener) =
        base.registerOnProvideAssistDataListener(callback)
    override fun unregisterActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks) =
        base.unregisterActivityLifecycleCallbacks(callback)
    override fun unregisterComponentCallbacks(callback: ComponentCallbacks) =
        base.unregisterComponentCallbacks(callback)
    override fun unregisterOnProvideAssistDataListener(callback: OnProvideAssistDataListener) =
        base.unregisterOnProvideAssistDataListener(callback)
}
