/*
 * Base for one tracked permission: it holds the last known status string, refreshes it through the
 * subclass's queryStatus, and reports each real change to the owning PermissionsManager by type.
 */
package com.wb.analytics.permissions

internal abstract class BasePermission constructor(val type: PermissionType, private val mgr: PermissionsManager) {
  var status: String = "unknown"
    private set
  
  internal abstract val fieldName: String
  internal abstract fun shouldRequestPermission(): Boolean
  internal abstract fun requestPermission()
  protected abstract fun queryStatus(): String
  
  /**
   * This runs during construction, before the manager has stored this instance, so any change
   * reported here reaches onPermissionChange while the manager's map lookup still finds nothing.
   */
  init {
    updateStatus()
  }
  
  // ----------------------------------------------------------------------------------
  
  internal fun updateStatus() {
    updateStatus(queryStatus())
  }
  
  protected fun updateStatus(newStatus: String) {
    if (status != newStatus) {
      status = newStatus
      mgr.onPermissionChange(type)
    }
  }
}
