/*
 * A permission that is never requested and whose status stays "unknown", so its construction
 * raises no change and its enrichment value is 0.
 */
package com.wb.analytics.permissions

internal class PlatformTracking constructor(mgr: PermissionsManager): BasePermission(PermissionType.PLATFORM_TRACKING, mgr) {
  override fun shouldRequestPermission(): Boolean {
    return false
  }
  
  override fun requestPermission() {
    // Not needed
  }
  
  override val fieldName: String
    get() = ""
  
  override fun queryStatus(): String {
    return PermissionsManager.STATUS_UNKNOWN
  }
}
