/*
 * Owns one BasePermission per PermissionType, created by setup, and routes each query or request
 * to it by type. Requests are recorded in the Vault under the permission's fieldName. Status
 * changes come back through onPermissionChange, which logs them when the Vault accepts them,
 * mirrors the tracking status into the coordinator's enrichment value and then notifies the
 * coordinator. setup must run first, since every lookup falls back to a default when the type is
 * absent.
 */
package com.wb.analytics.permissions

import com.wb.analytics.Coordinator
import com.wb.analytics.storage.Vault
import com.wb.util.Log

internal class PermissionsManager constructor(private val coordinator: Coordinator, private val vault: Vault) {
  private object Keys {
    const val ATTAS_FIELD = "att_authorization_status"
  }
  
  companion object {
    const val STATUS_AUTHORIZED: String = "authorized"
    const val STATUS_DENIED: String = "denied"
    const val STATUS_RESTRICTED: String = "restricted"
    const val STATUS_UNKNOWN: String = "unknown"
    const val ATTAS_FIELD = Keys.ATTAS_FIELD
    
    /**
     * Maps a status to its enrichment number; for example "denied" gives 2, and any unrecognised
     * string gives 0, the same as "unknown".
     */
    private fun statusToInt(status: String): Int {
      return when (status) {
        STATUS_AUTHORIZED -> 3
        STATUS_DENIED -> 2
        STATUS_RESTRICTED -> 1
        STATUS_UNKNOWN -> 0
        else -> 0
      }
    }
  }
  
  // ----------------------------------------------------------------------------------
  
  private val log = Log("Perm")
  private val perms = hashMapOf<PermissionType, BasePermission>()
  
  // ----------------------------------------------------------------------------------
  
  internal fun setup() {
    perms[PermissionType.PLATFORM_TRACKING] = PlatformTracking(this)
    perms[PermissionType.PUSH_NOTIFICATION] = PushNotification(this)
  }
  
  /**
   * Re-queries every status. The tracking value is pushed here even when it has not changed,
   * whereas onPermissionChange pushes it only on a change.
   */
  internal fun updateAllStatuses() {
    for ((perm, permission) in perms) {
      permission.updateStatus()
      
      if (perm == PermissionType.PLATFORM_TRACKING) {
        coordinator.setEnrichmentValue(Keys.ATTAS_FIELD, statusToInt(permission.status))
      }
    }
  }
  
  internal fun requestPermission(perm: PermissionType) {
    perms[perm]?.let {
      it.requestPermission()
      vault.notifyPermissionRequest(it.fieldName)
    }
  }
  
  internal fun hasPermission(perm: PermissionType): Boolean {
    return perms[perm]?.status == PermissionsManager.STATUS_AUTHORIZED
  }
  
  /**
   * True when the permission itself asks for a request or the Vault has recorded no request yet
   * under its fieldName; false for a type that is absent from the map.
   */
  internal fun shouldRequestPermission(perm: PermissionType): Boolean {
    return perms[perm]?.let {
      it.shouldRequestPermission() || vault.permissionRequestCount(it.fieldName) == 0
    } ?: false
  }
  
  internal fun status(perm: PermissionType) : String {
    return perms[perm]?.status ?: STATUS_UNKNOWN
  }
  
  internal fun fieldName(perm: PermissionType): String {
    return perms[perm]?.fieldName ?: ""
  }
  
  internal fun debugInformation(): Map<String, String> {
    val debugInfo = hashMapOf<String, String>()
    for ((key, perm) in perms) {
      debugInfo["$key.fieldName"] = perm.fieldName
      debugInfo["$key.status"] = perm.status
      debugInfo["$key.shouldRequest"] = perm.shouldRequestPermission().toString()
    }
    return debugInfo
  }
  
  /**
   * BasePermission calls this only when the status string actually differs. The coordinator is
   * notified even when the type is not in the map.
   */
  internal fun onPermissionChange(perm: PermissionType) {
    perms[perm]?.let { it ->
      if (vault.notifyPermissionChange(it.fieldName, it.status)) {
        log.info("Permission status ${it.fieldName} changed to ${it.status}")
      }
      
      if (perm == PermissionType.PLATFORM_TRACKING) {
        coordinator.setEnrichmentValue(Keys.ATTAS_FIELD, statusToInt(it.status))
      }
    }
    
    coordinator.onPermissionChange()
  }
}
