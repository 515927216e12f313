/*
 * Turns a message status event into an update of the matching message in ChatActivity. The payload
 * must carry messageId and status; the time and the image and file fields are optional, stay null
 * when absent, and are all passed on together to updateMessage.
 */
package com.seldano.chat.activities

import android.util.Log
import org.json.JSONObject

private const val TAG = "ChatActivity"

class MessageStatusRunnable(
    private val listener: ChatActivity.OnMessageStatusListener,
    private val message: JSONObject
) : Runnable {
    override fun run() {
        Log.i(TAG, "OnMessageStatusListener")
        try {
            // getString and getInt throw JSONException if messageId or status is missing or not
            // convertible; the catch then prints it and no update happens.
            val messageId = message.getString("messageId")
            val status = message.getInt("status")
            // Each optional field starts as null, so a key absent from the payload reaches
            // updateMessage as null.
            var time: Long? = null

            var thumbUrl: String? = null
            var imageUrl: String? = null
            var imageWidth: Long? = null
            var imageHeight: Long? = null

            var fileUrl: String? = null
            var fileName: String? = null
            var fileSize: Long? = null

            // has() only checks that the key exists, so a present key holding a value getLong
            // cannot convert still throws and aborts the whole update.
            if (message.has("time")) {
                time = message.getLong("time")
            }
            if (message.has("thumbUrl")) {
                thumbUrl = message.getString("thumbUrl")
            }
            if (message.has("imageUrl")) {
                imageUrl = message.getString("imageUrl")
            }
            if (message.has("imageWidth")) {
                imageWidth = message.getLong("imageWidth")
            }
            if (message.has("imageHeight")) {
                imageHeight = message.getLong("imageHeight")
            }
            if (message.has("fileUrl")) {
                fileUrl = message.getString("fileUrl")
            }
            if (message.has("fileName")) {
                fileName = message.getString("fileName")
            }
            if (message.has("fileSize")) {
                fileSize = message.getLong("fileSize")
            }
            Log.i(
                TAG, "onMessageStatus messageId[" + messageId + "] status[" + status + "] time["
                        + time + "] thumbUrl[" + thumbUrl + "] imageUrl[" + imageUrl + "] imageWidth["
                        + imageWidth + "] imageHeight[" + imageHeight + "] fileSize[" + fileSize
                        + "] fileUrl[" + fileUrl + "] fileName[" + fileName + "]"
            )
            listener.activity.updateMessage(
                messageId,
                status,
                time,
                thumbUrl,
                imageUrl,
                imageWidth,
                imageHeight,
                fileUrl,
                fileName,
                fileSize
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
