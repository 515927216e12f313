/*
 * Sends the result of a file or camera pick once the chat socket is ready, re-posting itself on
 * filePickerHandler every 500 ms until then. A picked URI goes out as an image or a generic file
 * depending on its type. A null URI means the camera photo stored on the activity is sent instead,
 * with the final flag set to true.
 */
package com.seldano.chat.activities

import android.net.Uri
import android.util.Log
import com.seldano.chat.helpers.FileUtils
import com.seldano.chat.helpers.NewFileHelper
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class PickFileResultRunnable(
    private val activity: ChatActivity,
    private val pickedFileUri: Uri?
) : Runnable {

    override fun run() {
        if (activity.chatSocket != null && activity.chatSocket!!.isReady()) {
            Log.i("onActivityResult", "Sending picked file")
            if (pickedFileUri != null) {
                if (FileUtils.isImageFile(activity, pickedFileUri)) {
                    val fileHelper = NewFileHelper()
                    val realPathFromURI =
                        fileHelper.getRealPathFromURI(activity, pickedFileUri)
                    // An image whose real path cannot be resolved is not sent, and there is no
                    // fallback to sendFile.
                    if (realPathFromURI != null) {
                        GlobalScope.launch {
                            activity.sendImage(realPathFromURI, pickedFileUri, false)
                        }
                    }
                } else {
                    GlobalScope.launch {
                        activity.sendFile(pickedFileUri)
                    }
                }
            } else {
                val absolutePath: String? = activity.photo?.absolutePath
                // If there is no photo file either, nothing is sent.
                if (absolutePath != null) {
                    GlobalScope.launch {
                        val photoUri = Uri.fromFile(File(absolutePath))
                        activity.sendImage(absolutePath, photoUri, true)
                    }
                }
            }
        } else {
            Log.i("onActivityResult", "Waiting for connection to send picked file...")
            // Retry until the socket is ready
            activity.filePickerHandler.postDelayed(this, 500L)
        }
    }
}
