/*
 * Exactly two constants exist, so a when covering both branches is exhaustive.
 */
package app.velnobex.audiencelab.sdk

enum class UserPropertyScope {
    WHITELISTED, BLACKLISTED
}
