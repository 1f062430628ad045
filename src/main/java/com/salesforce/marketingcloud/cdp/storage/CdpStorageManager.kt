/*
 * Opens the CDP SQLite database and exposes lazily created secure preference stores plus a
 * queued-event DAO built on that same database handle. Construction runs in declaration order: the
 * first init block opens the writable database, the lazy properties are declared, then the second
 * init block rejects a deprovisioned tenant or an unverified database, closing the handle before
 * throwing. deprovision() sets a persistent flag and wipes stored data, so later constructions
 * fail. tearDown() closes the database through the DAO and leaves the DAO without a handle.
 */
package com.salesforce.marketingcloud.cdp.storage

import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import com.salesforce.marketingcloud.cdp.exceptions.CorruptDatabaseException
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.storage.dao.QueueEventDao
import com.salesforce.marketingcloud.cdp.storage.dao.QueueEventDaoImpl
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkComponents
import com.salesforce.marketingcloud.sfmcsdk.components.storage.StorageManager

/**
 * Manages the CDP's storage.
 * This includes the CdpSQLiteOpenHelper, the QueueEventDao, and the various SharedPreferences.
 * @param components The SFMCSdkComponents instance.
 */
internal class CdpStorageManager @Throws(CorruptDatabaseException::class) constructor(
    private val components: SFMCSdkComponents
) {
    internal val cdpSQLiteOpenHelper: CdpSQLiteOpenHelper
    private val writeableDatabase: SQLiteDatabase
    private val storageManager: StorageManager

    companion object {
        internal const val TAG = "~!CdpStorageManager"
        internal const val DB_NAME = "storage.db"
        /**
         * Stored in the provisioning preferences, which deprovision() never clears, so the flag
         * outlives the wipe.
         */
        private const val KEY_TENANT_DEPROVISIONED = "KEY_TENANT_DEPROVISIONED"
    }

    init {
        cdpSQLiteOpenHelper = CdpSQLiteOpenHelper(DB_NAME, components)
        // This single handle is shared with the DAO and closed by both failure paths in the second
        // init block.
        writeableDatabase = cdpSQLiteOpenHelper.writableDatabase
        storageManager = components.storageManager
    }

    val consentPreferences: SharedPreferences by lazy {
        storageManager.getSecurePrefs("consent")
    }
    val sessionPreferences: SharedPreferences by lazy {
        storageManager.getSecurePrefs("session")
    }
    val locationPreferences: SharedPreferences by lazy {
        storageManager.getSecurePrefs("location")
    }
    val authPreferences: SharedPreferences by lazy {
        storageManager.getSecurePrefs("auth")
    }
    val provisionPreferences: SharedPreferences by lazy {
        storageManager.getSecurePrefs("provisioning")
    }
    val queueEventDao: QueueEventDao by lazy {
        QueueEventDaoImpl(writeableDatabase, components.encryptionManager)
    }

    // Runs after the preference delegates exist, since the check reads them
    init {
        // Reading the flag creates provisionPreferences on first access; while the flag stays set,
        // every new manager throws here.
        if (isTenantDeprovisioned()) {
            writeableDatabase.close()
            throw IllegalStateException("appId has been deprovisioned.")
        }
        try {
            cdpSQLiteOpenHelper.verifyDatabaseReady()
        } catch (e: Exception) {
            writeableDatabase.close()
            throw IllegalStateException("Database could not be verified as ready: $e")
        }
    }

    /**
     * Closes the database and drops the DAO's reference to it.
     */
    fun tearDown() {
        try {
            // Accessing queueEventDao creates it if needed; the isOpen check skips closing an
            // already closed database, and a second tearDown finds null and skips.
            if (queueEventDao.db?.isOpen == true) {
                queueEventDao.db?.close()
            }
        } catch (e: Exception) {
            CdpLogger.d(TAG) { "Teardown database close failed $e" }
        }
        // Cleared even when close threw, so the DAO never keeps a handle to a database this
        // manager tried to close.
        queueEventDao.db = null
    }

    /**
     * Marks the tenant as deprovisioned and deletes all CDP data.
     */
    fun deprovision() {
        // The flag is committed synchronously before anything is cleared, so a failure in the
        // later steps still leaves the tenant marked deprovisioned.
        provisionPreferences.edit().putBoolean(KEY_TENANT_DEPROVISIONED, true).commit()
        sessionPreferences.edit().clear().commit()
        consentPreferences.edit().clear().commit()
        locationPreferences.edit().clear().commit()
        authPreferences.edit().clear().commit()
        // A null selection passes no filter to the DAO, so the queued events are not narrowed to
        // any subset.
        queueEventDao.delete(null)
    }

    /**
     * Checks if the tenant is deprovisioned.
     * @return True if the tenant is deprovisioned, false otherwise.
     */
    fun isTenantDeprovisioned(): Boolean {
        return provisionPreferences.getBoolean(KEY_TENANT_DEPROVISIONED, false)
    }
}
