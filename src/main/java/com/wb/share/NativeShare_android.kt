package com.wb.share

/**
 * Android actual for the common shareFile declaration.
 */
actual fun shareFile(filepath: String, text: String) {
}
