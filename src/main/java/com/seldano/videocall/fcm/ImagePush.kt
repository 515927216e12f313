/*
 * Data holder for a push that carries a single image string.
 */
package com.seldano.videocall.fcm

data class ImagePush(val image: String)
