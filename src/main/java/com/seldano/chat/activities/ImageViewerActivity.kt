/*
 * Builds its view in code rather than from a layout: a single ImageView scaled with FIT_CENTER,
 * which Glide fills from the intent's URL.
 */
package com.seldano.chat.activities

import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.seldano.chat.activities.base.BaseActivity

/**
 * Shows one picture of the chat, whole, from the URL in EXTRA_URL.
 */
class ImageViewerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val image = ImageView(this)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        setContentView(image)
        // Glide.with(this) ties the load to this activity's lifecycle.
        Glide.with(this).load(intent.getStringExtra(EXTRA_URL)).into(image)
    }

    companion object {
        const val EXTRA_URL = "url"
    }
}
