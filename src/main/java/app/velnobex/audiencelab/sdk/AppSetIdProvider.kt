package app.velnobex.audiencelab.sdk

import android.content.Context

/**
 * Провайдер App Set ID.
 */
interface AppSetIdProvider {
    /**
     * Return type is non-null, so implementations cannot signal an absent ID with null.
     */
    fun getAppSetId(context: Context): String
}
