/*
 * Holds one chat row as an immutable value, plus a fluent builder that assembles it field by
 * field. Every field but type may be null. The builder starts type at 0 and every other field at
 * null, so a build with no setters gives a type 0 row with nothing else set.
 */
package com.seldano.chat.data

/**
 * One row of the chat. Its type is the MessageAdapter view type: 0/1 text (mine/their), 2 date,
 * 3 typing, 4/5 image, 6/7 file, 8 alert. Status: 0 sending, 1 sent, 2 received, 3 read.
 */
data class Message(
    val id: String?,
    val type: Int,
    val time: Long?,
    val status: Int?,
    val string: String?,
    val thumbUrl: String?,
    val imageUrl: String?,
    val imageWidth: Long?,
    val imageHeight: Long?,
    val fileName: String?,
    val fileUrl: String?,
    val fileSize: Long?
) {
    /**
     * Each setter returns this same builder through apply, so calls chain, as in
     * Builder().type(2).time(t).build(). One builder can be reused, and a later build carries over
     * every field set for the earlier one.
     */
    class Builder {
        private var id: String? = null
        private var type: Int = 0
        private var time: Long? = null
        private var status: Int? = null
        private var string: String? = null
        private var thumbUrl: String? = null
        private var imageUrl: String? = null
        private var imageWidth: Long? = null
        private var imageHeight: Long? = null
        private var fileName: String? = null
        private var fileUrl: String? = null
        private var fileSize: Long? = null

        fun id(id: String?) = apply { this.id = id }
        fun type(type: Int) = apply { this.type = type }
        fun time(time: Long?) = apply { this.time = time }
        fun status(status: Int?) = apply { this.status = status }
        fun string(string: String?) = apply { this.string = string }
        fun thumbUrl(thumbUrl: String?) = apply { this.thumbUrl = thumbUrl }
        fun imageUrl(imageUrl: String?) = apply { this.imageUrl = imageUrl }
        fun imageWidth(imageWidth: Long?) = apply { this.imageWidth = imageWidth }
        fun imageHeight(imageHeight: Long?) = apply { this.imageHeight = imageHeight }
        fun fileName(fileName: String?) = apply { this.fileName = fileName }
        fun fileUrl(fileUrl: String?) = apply { this.fileUrl = fileUrl }
        fun fileSize(fileSize: Long?) = apply { this.fileSize = fileSize }

        /**
         * Copies the current values in constructor order. Changing the builder afterwards leaves
         * an already built message unchanged.
         */
        fun build() = Message(
            id, type, time, status, string, thumbUrl, imageUrl, imageWidth, imageHeight,
            fileName, fileUrl, fileSize
        )
    }
}
