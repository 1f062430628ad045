/*
 * Keeps an analytics SDK's lasting per-install state on top of a PlatformVault key-value store.
 * That state covers the install date, device and user identity, the day each event was last seen,
 * local config, permission statuses and counts, age-gate answers, per-SDK init records and
 * properties, and a set of schema directories. Construction first clears the store if the platform
 * asks, then loads or creates each value and copies several into fields and maps, and runs the
 * version migration last. After that, the notify and update methods change a field and write the
 * same value straight back, so memory and storage agree after each call. Maps are stored as JSON
 * strings and rewritten whole on every change; event counts are the one map held only in memory.
 */
package com.wb.analytics.storage

import com.wb.analytics.Platform
import com.wb.analytics.SDKInitInfo
import com.wb.analytics.config.InitReason
import com.wb.util.Log
import io.ktor.util.date.getTimeMillis
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class Vault(private val log: Log, private val pVault: PlatformVault) {
    /**
     * Store key names. Init, the migration and every getter look values up by these exact strings,
     * so renaming one leaves values already stored under the old name unread.
     */
    object Keys {
        const val INSTALL_DATE = "install_date"
        const val DEVICE_USER_ID = "device_user_id"
        const val USER_ID = "user_id"
        const val DISPLAY_NAME = "display_name"
        const val HYDRA_PUBLIC_ID = "hydra_public_id"
        const val PLAYER_NETWORK_PUBLIC_ID = "player_network_public_id"
        const val LAST_EVENT_TIMES = "last_event_times"
        const val SDK_LOCAL_CONFIG_CONTENTS = "sdk_local_config_contents"
        const val SDK_LOCAL_CONFIG_SAVE_TIME = "sdk_local_config_save_time"
        const val PLATFORM_PERMISSION_STATUS = "platform_perm_status"
        const val PLATFORM_PERMISSION_COUNTS = "platform_perm_counts"

        const val PERSISTENT_DIRECTORIES = "persistent_directories"
        /**
         * Per-SDK init records live under "sdk_init_<sdkName>". The migration finds them by this
         * prefix alone, so any other key starting with it would also be decoded as an SDKStorage.
         */
        const val SDK_INIT_PREFIX = "sdk_init"
        /**
         * Per-SDK properties live under "sdk_props_<sdkName>_<prop>", a key built the same way in
         * updateSDKProperty, getSDKProperty and hasSDKProperty.
         */
        const val SDK_PROPS_PREFIX = "sdk_props"
        const val AGE_GATE_PASSED = "age_gate"
        const val AGE_GATE_COUNTRY = "age_gate_country"
        const val AGE_GATE_REGION = "age_gate_region"
        const val AGE_GATE_THRESHOLD = "age_gate_threshold"
        const val AGE_GATE_BEHAVIOR = "age_gate_behavior"

        /**
         * Current schema version. resaveVaultIfNeeded writes it under VAULT_VERSION_KEY once
         * migration finishes, and a stored value equal to it skips migration entirely.
         */
        const val VAULT_VERSION = 3L
        const val VAULT_VERSION_KEY = "vault_version"
    }

    /**
     * Per-SDK record written as JSON by notifySDKInit. The defaults let "{}" decode to an empty
     * record whose lastInitTime of 0 marks an SDK never initialised.
     */
    @Serializable
    data class SDKStorage(
        val lastInitTime: Long = 0L,
        val lastAppVersion: String = "",
        val lastAppBuild: String = "",
    )

    val installDate: Long
    var userId: String
        private set
    var deviceUuid: String // Just the UUID part of the device user id
        private set
    /**
     * True only when a user id was loaded from the store or notifyIdentify ran; resetIdentity sets
     * it back to false.
     */
    var hasIdentity: Boolean
        private set
    var displayName: String = ""
        private set
    var hydraPublicId: String? = null
        private set
    var playerNetworkPublicId: String? = null
        private set
    var deviceUserId: String
        private set
    /**
     * Counts per event for this process only. They are never written to the store, so they restart
     * at zero on each construction and are visible only through debugInformation.
     */
    private val eventCounts: HashMap<String, Long> = hashMapOf()
    /**
     * Maps each event name to the start of the day window, from truncatedTime, in which it was
     * last seen; persisted as JSON under LAST_EVENT_TIMES.
     */
    private val lastEventTimes: HashMap<String, Long>
    /**
     * The empty-string initialiser is replaced in init, where a missing key leaves this null.
     */
    var sdkLocalConfigContents: String? = ""
        private set
    var sdkLocalConfigSaveTime: Long? = 0L
        private set
    /**
     * Maps each permission key to its last reported status; persisted as JSON under
     * PLATFORM_PERMISSION_STATUS by notifyPermissionChange.
     */
    private val platformPermissionStatus: HashMap<String, String>
    private val platformPermissionCounts: HashMap<String, Int>

    init {
        log.i("Checking if vault should be cleared")
        // Clearing happens before any read, so a cleared store falls through to the
        // new-installation branches below and gets a fresh install date and device id.
        if (pVault.shouldClearOnInit()) {
            log.i("!! CLEARING VAULT !!")
            pVault.clear()
        } else {
            log.i("Not clearing vault")
        }

        log.i("Checking install date")
        val vInstallDate = pVault.long(Keys.INSTALL_DATE)

        if (vInstallDate != null) {
            this.installDate = vInstallDate
        } else {
            log.i("New installation, generating install date")
            // The install date is stored already truncated to the start of its day window, not as
            // the exact time.
            this.installDate = truncatedTime()
            pVault.set(Keys.INSTALL_DATE, this.installDate)
        }

        log.i("Checking device id")
        val vDeviceUserId = pVault.string(Keys.DEVICE_USER_ID)

        if (vDeviceUserId != null) {
            this.deviceUserId = vDeviceUserId
        } else {
            // Device ids are "ANON_" plus a platform UUID; resetIdentity produces the same form.
            this.deviceUserId = "ANON_${Platform.uuid()}"
            log.i("New installation, generating device user id: ${this.deviceUserId}")
            pVault.set(Keys.DEVICE_USER_ID, this.deviceUserId)
        }
        // replace removes every occurrence of the prefix, not only a leading one. For a stored id
        // that lacks it, deviceUuid equals deviceUserId.
        this.deviceUuid = this.deviceUserId.replace("ANON_", "")

        val vUserId = pVault.string(Keys.USER_ID)
        if (vUserId != null) {
            this.userId = vUserId
            this.hasIdentity = true
        } else {
            // Without a stored user id, the device id stands in as userId. Nothing is written
            // here, so each construction repeats this fallback until notifyIdentify stores an id.
            this.userId = this.deviceUserId
            this.hasIdentity = false // This will flip to true when notifyIdentify is called.
            log.i("No user id set. Using device user id")
        }

        pVault.string(Keys.DISPLAY_NAME)?.let {
            this.displayName = it
        }

        pVault.string(Keys.HYDRA_PUBLIC_ID)?.let {
            this.hydraPublicId = it
        }

        pVault.string(Keys.PLAYER_NETWORK_PUBLIC_ID)?.let {
            this.playerNetworkPublicId = it
        }

        // A missing key decodes "{}" into an empty map. A stored string that is not valid JSON for
        // this map type makes decodeFromString throw out of the constructor.
        this.lastEventTimes = pVault.string(Keys.LAST_EVENT_TIMES)?.let {
            Json.decodeFromString(it)
        } ?: Json.decodeFromString("{}")!!

        // These two values are read straight through, so both are null when never saved.
        this.sdkLocalConfigContents = pVault.string(Keys.SDK_LOCAL_CONFIG_CONTENTS)
        this.sdkLocalConfigSaveTime = pVault.long(Keys.SDK_LOCAL_CONFIG_SAVE_TIME)

        this.platformPermissionStatus =
            pVault.string(Keys.PLATFORM_PERMISSION_STATUS)?.let { Json.decodeFromString(it) }
                ?: Json.decodeFromString("{}")!!
        this.platformPermissionCounts =
            pVault.string(Keys.PLATFORM_PERMISSION_COUNTS)?.let {
                Json.decodeFromString(it)
            } ?: Json.decodeFromString("{}")!!

        // Runs last, after every field above was loaded from the entries as they stood before
        // migration.
        this.resaveVaultIfNeeded()
    }

    fun isFirstEvent(eventName: String): Boolean {
        // Any recorded day window, from this run or an earlier one, means the event has been seen
        // before.
        return !this.lastEventTimes.containsKey(eventName)
    }

    fun isFirstDailyEvent(eventName: String): Boolean {
        val isFirstEvent = this.isFirstEvent(eventName)
        if (isFirstEvent) {
            return true
        }

        // getValue cannot throw here because isFirstEvent just confirmed the key. Example: a
        // stored 172,800,000 against a current window of 259,200,000 differs, so this is the first
        // occurrence today.
        val lastTime = this.lastEventTimes.getValue(eventName)
        return lastTime != this.truncatedTime()
    }

    fun notifyEvent(eventName: String) {
        // Increment the count
        val newCount = (this.eventCounts[eventName] ?: 0L) + 1L

        this.eventCounts[eventName] = newCount

        log.d("Event Count for $eventName is now $newCount in this session")

        // Events are tracked by day, so the store is written at most once per event per day window
        // rather than on every event.
        val truncatedTime = truncatedTime()

        // Handle the truncated time - if it has changed then write it to disk.
        val lastTime = this.lastEventTimes[eventName] ?: 0L
        if (lastTime == truncatedTime) {
            // No op
        } else {
            // A missing entry reads as 0, which differs from today's window, so a first-ever event
            // always takes the write branch.
            if (lastTime == 0L) {
                log.d("Event $eventName seen for first time")
            }
            log.d("Event $eventName seen for first time today")
            this.lastEventTimes[eventName] = truncatedTime

            // The whole map is re-encoded and replaces the stored JSON.
            pVault.set(Keys.LAST_EVENT_TIMES, Json.encodeToString(this.lastEventTimes))
        }
    }

    /**
     * Updates the four identity fields and copies each to the store. A null public id deletes its
     * key, so the next construction loads null rather than an old value. deviceUserId is left as
     * it is, and hasIdentity is set only after all the writes.
     */
    fun notifyIdentify(userId: String, hydraPublicId: String?, playerNetworkPublicId: String?, displayName: String) {
        this.userId = userId
        this.hydraPublicId = hydraPublicId
        this.playerNetworkPublicId = playerNetworkPublicId
        this.displayName = displayName

        pVault.set(Keys.USER_ID, userId)
        if (hydraPublicId != null) {
            pVault.set(Keys.HYDRA_PUBLIC_ID, hydraPublicId)
        } else {
            pVault.deleteObject(Keys.HYDRA_PUBLIC_ID)
        }
        if (playerNetworkPublicId != null) {
            pVault.set(Keys.PLAYER_NETWORK_PUBLIC_ID, playerNetworkPublicId)
        } else {
            pVault.deleteObject(Keys.PLAYER_NETWORK_PUBLIC_ID)
        }
        pVault.set(Keys.DISPLAY_NAME, displayName)

        this.hasIdentity = true
    }

    /**
     * Replaces the device id with a new one and drops every identity value, both in memory and in
     * the store. Event times, permissions, age-gate values and SDK data are left untouched.
     */
    fun resetIdentity() {
        log.d("Resetting identity")

        val newDeviceUserId = "ANON_${Platform.uuid()}"

        this.deviceUserId = newDeviceUserId
        this.deviceUuid = newDeviceUserId.replace("ANON_", "")
        this.userId = newDeviceUserId
        this.hydraPublicId = null
        this.playerNetworkPublicId = null
        this.displayName = ""
        this.hasIdentity = false

        // Keep in sync. With no stored user id, the next start also uses the device id unidentified.
        pVault.set(Keys.DEVICE_USER_ID, this.deviceUserId)
        // Deleting USER_ID rather than overwriting it is what makes init fall back to the device
        // id, with hasIdentity false, on the next start.
        pVault.deleteObject(Keys.USER_ID)
        // The display name is stored as an empty string rather than deleted; init treats both the
        // same, since the field defaults to "".
        pVault.set(Keys.DISPLAY_NAME, this.displayName)

        pVault.deleteObject(Keys.HYDRA_PUBLIC_ID)
        pVault.deleteObject(Keys.PLAYER_NETWORK_PUBLIC_ID)
    }

    /// Return true if this age gate value represents a change from the last read of the age gate
    fun notifyAgeGate(ageGatePassed: Boolean, country: String?, region: String?, threshold: Int?, behavior: String?): Boolean {
        // Previous values must be read before the writes below, since every comparison is made
        // against them. Null arguments are not written, so the earlier stored value stays, yet the
        // comparison still counts null against it as a change. Decision order: no previous passed
        // flag returns true; true turning false resets identity and returns true; any other flag
        // change returns true; "MANUAL" behavior returns false; otherwise it is true only when
        // country, region, threshold or behavior differ.
        val lastRecordedAgeGatePassed = pVault.bool(Keys.AGE_GATE_PASSED)
        val lastRecordedCountry = pVault.string(Keys.AGE_GATE_COUNTRY)
        val lastRecordedRegion = pVault.string(Keys.AGE_GATE_REGION)
        val lastRecordedThreshold = pVault.int(Keys.AGE_GATE_THRESHOLD)
        val lastRecordedBehavior = pVault.string(Keys.AGE_GATE_BEHAVIOR)

        pVault.set(Keys.AGE_GATE_PASSED, ageGatePassed)

        if (country != null) {
            pVault.set(Keys.AGE_GATE_COUNTRY, country)
        }

        if (region != null) {
            pVault.set(Keys.AGE_GATE_REGION, region)
        }

        if (threshold != null) {
            pVault.set(Keys.AGE_GATE_THRESHOLD, threshold)
        }

        if (behavior != null) {
            pVault.set(Keys.AGE_GATE_BEHAVIOR, behavior)
        }


        if (lastRecordedAgeGatePassed == null) {
            // Nothing was recorded before, so this is the first age gate call and an event must be sent
            log.i("AgeGate: first set")
            return true
        }

        // Example: stored true with argument false resets identity here, and the flag check just
        // below then returns true.
        if (lastRecordedAgeGatePassed == true && ageGatePassed == false) {
            log.i("Age gate no longer passing. Regenerating on-device id")
            resetIdentity()
        }

        if (lastRecordedAgeGatePassed != ageGatePassed) {
            // The passed flag is now different - a significant change that must generate the event
            log.i("AgeGate: age gate has changed, must generate event")
            return true
        }

        // Reached only when the passed flag is unchanged, so manual behavior suppresses changes to
        // metadata alone but never a change of the flag.
        if (behavior == "MANUAL") {
            // With manual behavior no event is sent, even if the metadata differs
            log.i("AgeGate: behavior is manual, do not send event")
            return false
        }

        // Any difference in the metadata must be reported
        if (!(
                    lastRecordedCountry == country
                            && lastRecordedRegion == region
                            && lastRecordedThreshold == threshold
                            && lastRecordedBehavior == behavior
                    )) {
            log.i("AgeGate: metadata has changed, send event")
            return true
        }

        // All of the metadata matches, so the age gate doesnt change
        log.i("AgeGate: age gate has not changed")
        return false
    }

    /**
     * Records the current time and the platform version and build under "sdk_init_<sdkName>",
     * overwriting the previous record. Calling getSDKInitInfo before this therefore reports the
     * values of the previous run.
     */
    fun notifySDKInit(sdkName: String) {
        val storage = SDKStorage(
            lastInitTime = getTimeMillis(),
            lastAppVersion = Platform.VERSION,
            lastAppBuild = Platform.BUILD_ID.toString(),
        )

        pVault.set("${Keys.SDK_INIT_PREFIX}_$sdkName", Json.encodeToString(storage))
    }

    /**
     * Builds the init info from this SDK's stored record and the current platform values. With no
     * record, lastInitTime is 0, so isFirstInit is true and the last version and build are empty
     * strings. Each call also creates a new logger at the given level.
     */
    fun getSDKInitInfo(
        wbasdkVersion: String,
        sdkName: String,
        initReason: InitReason,
        logLevel: Log.Level,
    ): SDKInitInfo {
        val key = "${Keys.SDK_INIT_PREFIX}_$sdkName"
        val storage: SDKStorage = pVault.string(key)?.let {
            Json.decodeFromString(it)
        } ?: Json.decodeFromString("{}")!!

        // Capitalise the first letter for the logger name
        val niceName = if (sdkName.isNotEmpty()) {
            // Example: "abc" becomes "Abc". An empty name is left as it is, because indexing it
            // would throw.
            sdkName[0].uppercase() + sdkName.substring(1)
        } else {
            sdkName
        }

        val sdkLogger = Log(niceName)
        sdkLogger.setLevel(logLevel)

        return SDKInitInfo(
            lastAppVersion = storage.lastAppVersion,
            lastAppBuild = storage.lastAppBuild,
            currentAppVersion = Platform.VERSION,
            currentAppBuild = Platform.BUILD_ID.toString(),
            isFirstInit = storage.lastInitTime == 0L,
            initReason = initReason,
            wbasdkVersion = wbasdkVersion,
            log = sdkLogger,
        )
    }

    /**
     * Stores only the listed primitive types and byte arrays under the scoped key. A null value
     * deletes the key, and any other type is logged and queued as an error with nothing written.
     */
    fun <T> updateSDKProperty(sdkName: String, prop: String, value: T?) {
        val key = "${Keys.SDK_PROPS_PREFIX}_${sdkName}_${prop}"

        when(value) {
            is Boolean -> pVault.set(key, value)
            is ByteArray -> pVault.set(key, value)
            is Double -> pVault.set(key, value)
            is Int -> pVault.set(key, value)
            is Float -> pVault.set(key, value)
            is Long -> pVault.set(key, value)
            is String -> pVault.set(key, value)
            // Deleting makes hasSDKProperty false afterwards and lets getSDKProperty fall back to
            // its default.
            null -> pVault.deleteObject(key)
            else -> {
                val error = "unable to save SDK property $key with non-primitive type"
                log.e(error)
                Log.queueErrorString(error)
            }
        }
    }

    /**
     * Reads the scoped key through getUnscopedProperty, where the runtime type of defaultValue
     * alone decides which typed read is used.
     */
    fun <T> getSDKProperty(sdkName: String, prop: String, defaultValue: T): T? {
        val key = "${Keys.SDK_PROPS_PREFIX}_${sdkName}_${prop}"
        return getUnscopedProperty(key, defaultValue)
    }

    fun hasSDKProperty(sdkName: String, prop: String): Boolean {
        val key = "${Keys.SDK_PROPS_PREFIX}_${sdkName}_${prop}"
        return hasUnscopedProperty(key)
    }

    /**
     * The name is used as the raw store key, so this also reaches the entries named in Keys.
     */
    fun hasUnscopedProperty(propName: String): Boolean {
        return pVault.existsObject(propName)
    }

    fun <T> getUnscopedProperty(propName: String, defaultValue: T): T {
        // The branch is chosen by the runtime type of defaultValue, and a null default matches
        // String? and reads a string. A default of any other type, a list for example, is returned
        // without touching the store. The unchecked cast back to T relies on the typed read
        // returning the same type as the default.
        return when (defaultValue) {
            is String? -> (pVault.string(propName) ?: defaultValue)
            is Int -> (pVault.int(propName) ?: defaultValue)
            is Long -> (pVault.long(propName) ?: defaultValue)
            is Double -> (pVault.double(propName) ?: defaultValue)
            is Float -> (pVault.float(propName) ?: defaultValue)
            is Boolean -> (pVault.bool(propName) ?: defaultValue)
            is ByteArray -> (pVault.data(propName) ?: defaultValue)
            else -> defaultValue
        } as T
    }

    /**
     * Flattens every in-memory map and identity field into one string map. The "count.", "time.",
     * "perm.status." and "perm.counts." prefixes keep event and permission names from colliding
     * with the fixed identity keys.
     */
    fun debugInformation(): Map<String, String> {
        val information: MutableMap<String, String> = hashMapOf()

        this.eventCounts.forEach {
            val (key, value) = it
            information["count.$key"] = value.toString()
        }

        this.lastEventTimes.forEach {
            val (key, value) = it
            information["time.$key"] = value.toString()
        }

        this.platformPermissionStatus.forEach {
            val (key, value) = it
            information["perm.status.$key"] = value
        }

        this.platformPermissionCounts.forEach {
            val (key, value) = it
            information["perm.counts.$key"] = value.toString()
        }

        information["installDate"] = this.installDate.toString()
        information["deviceUserId"] = this.deviceUserId
        information["userId"] = this.userId
        information["displayName"] = this.displayName
        information["hydraPublicId"] = this.hydraPublicId ?: "unset"
        information["playerNetworkPublicId"] = this.playerNetworkPublicId ?: "unset"
        
        return information
    }

    /**
     * Purge all stored data with no backup. Use with caution.
     */
    fun reset() {
        // Clears only the store. The fields keep their current values until the next construction
        // reloads from the empty store.
        pVault.clear()
    }

    /**
     * The save time is taken here and both values are written together, so the stored pair comes
     * from the same call.
     */
    fun updateSDKLocalConfig(contents: String) {
        this.sdkLocalConfigContents = contents
        this.sdkLocalConfigSaveTime = getTimeMillis()

        pVault.set(Keys.SDK_LOCAL_CONFIG_CONTENTS, this.sdkLocalConfigContents!!)
        pVault.set(Keys.SDK_LOCAL_CONFIG_SAVE_TIME, this.sdkLocalConfigSaveTime!!)
    }

    /**
     * Returns true if the statuses don't match
     */
    fun notifyPermissionChange(
        key: String,
        value: String,
    ): Boolean {
        // A key seen for the first time reads null, which never equals the non-null value, so the
        // first report always returns true and is stored.
        if (this.platformPermissionStatus[key] == value) {
            return false
        }

        this.platformPermissionStatus[key] = value
        pVault.set(Keys.PLATFORM_PERMISSION_STATUS, Json.encodeToString(this.platformPermissionStatus))
        return true
    }

    fun notifyPermissionRequest(key: String) {
        // The counter starts from 0 for an unseen key, and the whole map is rewritten after each
        // increment. Example: counts {a=2} become {a=3}.
        val next = (this.platformPermissionCounts[key] ?: 0) + 1
        this.platformPermissionCounts[key] = next
        pVault.set(Keys.PLATFORM_PERMISSION_COUNTS, Json.encodeToString(this.platformPermissionCounts))
    }

    fun permissionRequestCount(key: String): Int {
        return this.platformPermissionCounts[key] ?: 0
    }

    // "private" functions
    private fun truncatedTime(): Long {
        // Floors epoch milliseconds to a multiple of 86,400,000. Example: 172,800,500 becomes
        // 172,800,000, and every time up to 259,199,999 maps to that same value, so equal results
        // mean the same day window.
        val time = getTimeMillis()
        val ms = 1000L // Millis in a second
        val hr = 60L * 60L // Seconds in an hour
        val window = ms * hr * 24L // ms in 24 hours
        return (time / window) * window
    }

    private inline fun <reified T> writeObject(key: String, data: T) {
        pVault.set(key, Json.encodeToString(data))
    }

    private inline fun <reified T> readObject(key: String): T {
        val data = pVault.string(key)

        return if (data != null) {
            Json.decodeFromString<T>(data)
        } else {
            Json.decodeFromString("{}")!!
        }
    }

    private inline fun <reified T> readObject(key: String, emptyStringData: String): T {
        val data = pVault.string(key)
        return data?.let {
            Json.decodeFromString<T>(data)
        } ?: Json.decodeFromString(emptyStringData)!!
    }

    /**
     * Migrates stored data up to VAULT_VERSION. A stored version of 2 skips the rewrite block and
     * only gets the new version number. A missing or lower version, which includes a new
     * installation, rewrites every known entry. The version is written last, so an exception
     * midway leaves the old number and the migration runs again on the next construction.
     */
    private fun resaveVaultIfNeeded() {
        // It does not need upgrading
        val vaultVersion = pVault.long(Keys.VAULT_VERSION_KEY)
        if (vaultVersion == Keys.VAULT_VERSION) {
            return
        }

        log.i("Upgrading vault from ${vaultVersion} to ${Keys.VAULT_VERSION}")

        if (vaultVersion == null || vaultVersion < 2) {
            // Each stored value is rewritten by deleting it and setting it again

            val vInstallDate = pVault.long(Keys.INSTALL_DATE)
            // Delete then set puts each single value back unchanged; values that are absent are
            // skipped rather than created.
            if (vInstallDate != null) {
                pVault.deleteObject(Keys.INSTALL_DATE)
                pVault.set(Keys.INSTALL_DATE, vInstallDate)
            }

            val vDeviceUserId = pVault.string(Keys.DEVICE_USER_ID)
            if (vDeviceUserId != null) {
                pVault.deleteObject(Keys.DEVICE_USER_ID)
                pVault.set(Keys.DEVICE_USER_ID, vDeviceUserId)
            }

            val vUserId = pVault.string(Keys.USER_ID)
            if (vUserId != null) {
                pVault.deleteObject(Keys.USER_ID)
                pVault.set(Keys.USER_ID, vUserId)
            }

            val vDisplayName = pVault.string(Keys.DISPLAY_NAME)
            if (vDisplayName != null) {
                pVault.deleteObject(Keys.DISPLAY_NAME)
                pVault.set(Keys.DISPLAY_NAME, vDisplayName)
            }

            val vHydraPublicId = pVault.string(Keys.HYDRA_PUBLIC_ID)
            if (vHydraPublicId != null) {
                pVault.deleteObject(Keys.HYDRA_PUBLIC_ID)
                pVault.set(Keys.HYDRA_PUBLIC_ID, vHydraPublicId)
            }

            val vPlayerNetworkPublicId = pVault.string(Keys.PLAYER_NETWORK_PUBLIC_ID)
            if (vPlayerNetworkPublicId != null) {
                pVault.deleteObject(Keys.PLAYER_NETWORK_PUBLIC_ID)
                pVault.set(Keys.PLAYER_NETWORK_PUBLIC_ID, vPlayerNetworkPublicId)
            }

            val vLastEventTimes = pVault.string(Keys.LAST_EVENT_TIMES)
            val eventTimes: HashMap<String, Long> = vLastEventTimes?.let {
                Json.decodeFromString(it)
            } ?: Json.decodeFromString("{}")!!
            // Unlike the single values, the three maps are always written, so a missing map is
            // stored as "{}" after migration.
            pVault.deleteObject(Keys.LAST_EVENT_TIMES)
            pVault.set(Keys.LAST_EVENT_TIMES, Json.encodeToString(eventTimes))

            val vSdkLocalConfigContents = pVault.string(Keys.SDK_LOCAL_CONFIG_CONTENTS)
            if (vSdkLocalConfigContents != null) {
                pVault.deleteObject(Keys.SDK_LOCAL_CONFIG_CONTENTS)
                pVault.set(Keys.SDK_LOCAL_CONFIG_CONTENTS, vSdkLocalConfigContents)
            }

            val vSdkLocalConfigSaveTime = pVault.long(Keys.SDK_LOCAL_CONFIG_SAVE_TIME)
            if (vSdkLocalConfigSaveTime != null) {
                pVault.deleteObject(Keys.SDK_LOCAL_CONFIG_SAVE_TIME)
                pVault.set(Keys.SDK_LOCAL_CONFIG_SAVE_TIME, vSdkLocalConfigSaveTime)
            }

            val vPlatformPermStatus = pVault.string(Keys.PLATFORM_PERMISSION_STATUS)
            val permissionStatus: HashMap<String, String> = vPlatformPermStatus?.let {
                Json.decodeFromString(it)
            } ?: Json.decodeFromString("{}")!!
            pVault.deleteObject(Keys.PLATFORM_PERMISSION_STATUS)
            pVault.set(Keys.PLATFORM_PERMISSION_STATUS, Json.encodeToString(permissionStatus))

            val vPlatformPermCounts = pVault.string(Keys.PLATFORM_PERMISSION_COUNTS)
            val permissionCounts: HashMap<String, Long> = vPlatformPermCounts?.let {
                Json.decodeFromString(it)
            } ?: Json.decodeFromString("{}")!!
            pVault.deleteObject(Keys.PLATFORM_PERMISSION_COUNTS)
            pVault.set(Keys.PLATFORM_PERMISSION_COUNTS, Json.encodeToString(permissionCounts))

            // re-put all keys in the SDK dict and re-encode it
            for (key in pVault.allKeys()) {
                // Every key with the init prefix is decoded as an SDKStorage and written back
                // re-encoded.
                if (key.startsWith(Keys.SDK_INIT_PREFIX)) {
                    log.i("Migrating vault init props for $key")
                    val sdk: SDKStorage = pVault.string(key)?.let {
                        Json.decodeFromString(it)
                    } ?: Json.decodeFromString("{}")!!
                    pVault.deleteObject(key)
                    pVault.set(key, Json.encodeToString(sdk))
                }
            }
        }

        // Reached on both paths, so a version-2 store is marked current without anything being
        // rewritten.
        pVault.set(Keys.VAULT_VERSION_KEY, Keys.VAULT_VERSION)
    }

    /**
     * The directory set is stored as a JSON array of strings; a missing entry decodes "[]" and the
     * callback is never invoked.
     */
    fun forEachPersistentSchemaDirectory(fn: (String) -> Unit) {
        val dirs: Set<String> = pVault.string(Keys.PERSISTENT_DIRECTORIES)?.let {
            Json.decodeFromString(it)
        } ?: Json.decodeFromString("[]")!!
        dirs.forEach { fn(it) }
    }

    /**
     * Returns true both when the directory is newly stored and when it was already present, and
     * only in the second case is the store left alone. Example: with ["a"] stored, adding "b"
     * writes ["a","b"], while adding "a" again writes nothing.
     */
    fun addPersistentSchemaDirectory(dir: String): Boolean {
        val dirs: Set<String> = pVault.string(Keys.PERSISTENT_DIRECTORIES)?.let {
            Json.decodeFromString(it)
        } ?: Json.decodeFromString("[]")!!
        val dirSet = dirs.toMutableSet()
        if(dirSet.isEmpty()) {
            log.d("No stored paths")
        }
        if(dirSet.contains(dir)) {
            log.d("Persistent schema directory [$dir] already added")
            return true
        }
        for(storedDir in dirSet) {
            log.d("In stored paths: [$storedDir]")
        }
        if (dirSet.add(dir)) {
            pVault.set(Keys.PERSISTENT_DIRECTORIES, Json.encodeToString(dirSet.toSet()))
            log.d("Added persistent schema directory $dir")
            return true
        } else {
            log.d("Failed to add persistent schema directory $dir")
            return false
        }
    }

    /**
     * Returns false and writes nothing when the directory was not stored; otherwise it rewrites
     * the reduced set, which becomes "[]" once the last entry is removed.
     */
    fun removePersistentSchemaDirectory(dir: String): Boolean {
        val dirs: Set<String> = pVault.string(Keys.PERSISTENT_DIRECTORIES)?.let {
            Json.decodeFromString(it)
        } ?: Json.decodeFromString("[]")!!
        val dirSet = dirs.toMutableSet()
        if (dirSet.remove(dir)) {
            pVault.set(Keys.PERSISTENT_DIRECTORIES, Json.encodeToString(dirSet.toSet()))
            return true
        }
        return false
    }
}
