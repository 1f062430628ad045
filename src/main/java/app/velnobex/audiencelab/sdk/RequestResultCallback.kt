/*
 * Reports success plus an optional error message; as a fun interface it accepts a lambda.
 */
package app.velnobex.audiencelab.sdk

fun interface RequestResultCallback {
    fun onResult(success: Boolean, errorMessage: String?)
}
