package com.seldano.chat.activities.base

import android.view.View
import android.widget.LinearLayout
import com.seldano.chat.SeldaNoClient

/**
 * A screen with a title bar above its content. setTitleBar must come before setContentView, which
 * then stacks the bar and the content, so views of the bar are found through findViewById.
 */
open class TitleBarBaseActivity : LocaleManagerActivity() {

    private var titleBar: View? = null

    fun setTitleBar(bar: View) {
        titleBar = bar
    }

    override fun setContentView(layoutResID: Int) {
        val bar = titleBar ?: return super.setContentView(layoutResID)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        layoutInflater.inflate(layoutResID, root, false).let {
            root.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        super.setContentView(root)
    }

    /**
     * Each time the screen comes back, onReady runs, at once when the chat client is
     * authenticated, or else right after it is.
     */
    override fun onResume() {
        super.onResume()
        SeldaNoClient.instance?.whenAuthenticated { onReady() }
    }

    /**
     * Called when the screen can load its data from the chat server.
     */
    protected open fun onReady() {
    }
}
