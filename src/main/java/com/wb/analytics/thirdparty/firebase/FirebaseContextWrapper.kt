/*
 * ContextWrapper that overrides getResources with a FirebaseResourcesWrapper and
 * getApplicationContext with a similarly wrapped application context. Lookups made through either
 * path therefore see the configured app id.
 */
package com.wb.analytics.thirdparty.firebase

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources

/**
 * The constructor is private, so instances come only from wrap.
 */
internal class FirebaseContextWrapper private constructor(
    base: Context,
    private val appId: String
) : ContextWrapper(base) {

    val res = FirebaseResourcesWrapper(base.resources, appId)

    // The application context is wrapped as well, so it also serves the overridden resources.
    val appCtx: Context by lazy {
        base.applicationContext.let { app ->
            if (app is FirebaseContextWrapper || app is FirebaseApplicationWrapper) {
                app
            } else {
                wrap(app, appId).let { ww ->
                    if (app is Application) {
                        // An Application is wrapped again so callers still receive an
                        // Application-typed object.
                        FirebaseApplicationWrapper(ww, app)
                    } else {
                        ww
                    }
                }
            }
        }
    }

    override fun getResources(): Resources = res

    override fun getApplicationContext() = appCtx

    companion object {
        fun wrap(ctx: Context, appId: String) = FirebaseContextWrapper(ctx, appId)
    }
}
