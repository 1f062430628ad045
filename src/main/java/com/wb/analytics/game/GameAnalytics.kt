/*
 * Top-level values the game-facing code shares. There is one Analytics instance, created when this
 * file's class is first loaded, and the SDK version, read from a bundled properties file. A
 * Firebase init handler slot can be written only through setGlobalFirebaseInitHandler.
 */
package com.wb.analytics.game

import com.wb.analytics.Analytics
import java.util.Properties

/**
 * The single analytics instance that the game's start, the push start and the push service share.
 */
val analytics: Analytics = createAnalytics()

/**
 * The key of the game's encrypted remote config. It is the game's secret and is not known here, so
 * it is empty: a fetched config can't be decrypted and the SDK runs on its cached config.
 */
val encryptionKey = ByteArray(0)

/**
 * The SDK's own version, the one pom.xml gives (written into version.properties at build time).
 */
val version: String = Properties().run {
    // When the resource is missing, nothing is loaded.
    Analytics::class.java.getResourceAsStream("/com/wb/analytics/game/version.properties")?.use { load(it) }
    // An empty or missing file therefore yields "unknown".
    getProperty("version", "unknown")
}

/**
 * Told when the game's start has set up the SDK with Firebase among its trackers.
 */
class FirebaseInitHandler

/**
 * The handler of the last game start; set once setup has handed Firebase to the SDK.
 */
var globalFirebaseInitHandler: FirebaseInitHandler? = null
    /**
     * The private setter leaves setGlobalFirebaseInitHandler as the only way to write it.
     */
    private set

fun setGlobalFirebaseInitHandler(handler: FirebaseInitHandler) {
    globalFirebaseInitHandler = handler
}
