package com.seldano.chat.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLConnection
import java.util.Locale

object FileUtils {

    // The type the content provider gives, else the one the file name's extension tells
    fun getMimeType(context: Context, uri: Uri): String? =
        context.contentResolver.getType(uri) ?: uri.lastPathSegment?.let { URLConnection.guessContentTypeFromName(it) }

    fun isImageFile(context: Context, uri: Uri): Boolean = getMimeType(context, uri)?.startsWith("image/") == true

    /**
     * Hands the URL to the app that views its type, guessed from the name.
     */
    fun openFile(context: Context, url: String, name: String?) {
        val type = name?.let { URLConnection.guessContentTypeFromName(it) } ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // For example 512 -> "512 B", 1536 -> "1.5 KB", 3145728 -> "3.0 MB"
    fun getHumanReadableFileSize(size: Long): String {
        if (size < 1024) {
            return "$size B"
        }
        val units = arrayOf("KB", "MB", "GB")
        var value = size / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit])
    }
}
