/*
 * As a fun interface, a Kotlin lambda can stand in for any listener.
 */
package app.velnobex.audiencelab.sdk

fun interface RequestDebugListener {
    fun onEntry(entry: RequestDebugEntry)
}
