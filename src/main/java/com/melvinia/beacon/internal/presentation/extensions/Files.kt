/*
 * Opens a file in another app through a FileProvider content URI with temporary read permission,
 * and passes any exception to onError rather than throwing it.
 */
package com.melvinia.beacon.internal.presentation.extensions

import android.app.Activity
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

internal fun Activity.openFile(file: File, onError: (Exception) -> Unit) {
    try {
        val uri = FileProvider.getUriForFile(this, "$packageName.beacon.files", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*"
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (error: Exception) {
        onError(error)
    }
}
