/*
 * Tracks the POST_NOTIFICATIONS runtime permission, which exists from API 33 (TIRAMISU). On older
 * versions it reports authorized, shouldRequestPermission returns false and requestPermission does
 * nothing. A request shows the system prompt through a RequestPermissionFragment added by tag, and
 * the granted flag becomes authorized or denied through updateStatus, which notifies the manager
 * only on a change.
 */
package com.wb.analytics.permissions

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.wb.analytics.Platform

internal class PushNotification constructor(mgr: PermissionsManager): BasePermission(PermissionType.PUSH_NOTIFICATION, mgr) {
  override fun shouldRequestPermission(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Without an activity there is nothing to ask for a rationale, so this falls through to
      // false.
      Platform.androidActivity?.let {
        // Ask while the status is still unknown, or when the system suggests showing a rationale
        return status == PermissionsManager.STATUS_UNKNOWN || ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.POST_NOTIFICATIONS)
      }
    }
    return false
  }
  
  override fun requestPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      Platform.currentActivity?.let {
        // Fragment transactions and the permission prompt are driven from the UI thread.
        it.runOnUiThread {
          // A headless fragment receives the permission result
          val fragmentManager = it.getFragmentManager()
          val fragment = RequestPermissionFragment()
          // commitNow attaches the fragment synchronously, so it is attached before
          // requestPermissions is called on it.
          fragmentManager.beginTransaction().add(fragment, RequestPermissionFragment.TAG).commitNow()
          fragment.requestPermission(Manifest.permission.POST_NOTIFICATIONS) { granted ->
            if (granted) {
              updateStatus(PermissionsManager.STATUS_AUTHORIZED)
            } else {
              updateStatus(PermissionsManager.STATUS_DENIED)
            }
          }
        }
      }
    }
  }
  
  override val fieldName: String
    get() = "push_notification"
  
  override fun queryStatus(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(Platform.androidContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
        PermissionsManager.STATUS_AUTHORIZED
      } else {
        PermissionsManager.STATUS_DENIED
      }
    } else {
      PermissionsManager.STATUS_AUTHORIZED
    }
  }
}
