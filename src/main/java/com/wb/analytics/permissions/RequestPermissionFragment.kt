/*
 * A fragment added without a view that asks for one permission, passes the first grant result to a
 * stored callback and then removes itself.
 */
package com.wb.analytics.permissions

import android.app.Fragment
import android.content.pm.PackageManager

internal class RequestPermissionFragment : Fragment() {
  companion object {
    const val TAG = "wbasdk_permissions"
    const val REQUEST_CODE = 100
  }
  
  private var callback: ((Boolean) -> Unit)? = null
  
  // ----------------------------------------------------------------------------------
  
  fun requestPermission(perm: String, callback: (Boolean) -> Unit) {
    this.callback = callback
    requestPermissions(arrayOf(perm), REQUEST_CODE)
  }
  
  @Deprecated("Deprecated in Java")
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    if (requestCode == REQUEST_CODE) {
      // An empty grantResults array counts as not granted.
      callback?.invoke(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }
    
    // The fragment is removed for any request code, so each one serves a single request.
    fragmentManager.beginTransaction().remove(this).commitNow()
  }
}
