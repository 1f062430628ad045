/*
 * Android version of shareFile; its body is empty, so a call performs no action.
 */
package com.wb.share

fun shareFile(filepath: String, text: String) {
}
