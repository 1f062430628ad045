/*
 * Keys the manager's map of permissions, one entry per constant.
 */
package com.wb.analytics.permissions

enum class PermissionType {
  PLATFORM_TRACKING,
  PUSH_NOTIFICATION,
}
