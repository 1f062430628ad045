/*
 * Chooses config loading: FULL tries remote first, BACKGROUND only reads cached config.
 */
package com.wb.analytics.config

enum class InitReason {
    FULL,

    BACKGROUND
}
