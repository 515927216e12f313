/*
 * Builds and shows a three-button alert for the pre-launch step, and sends each button to the
 * matching listener method. The dialog can be cancelled with back but not by touching outside. It
 * has no title bar, is centred and is 94% of the screen width wide.
 */
package com.seldano.videocall.views.dialog

import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.seldano.videocall.R
import com.seldano.videocall.VideoCallClient

internal object VideoCallDialogAdapter {

    fun createCallPreLaunchDialog(
        context: Context,
        textContainer: VideoCallDialogAdapterTextContainer,
        dialogActionListener: VideoCallDialogAdapterListener
    ) {
        // The AppCompat light theme wrapper lets an AppCompat dialog be built from a context with
        // any theme.
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            ContextThemeWrapper(context, R.style.Theme_AppCompat_Light)
        )

        builder.setMessage(textContainer.message)
        builder.setPositiveButton(
            textContainer.acceptText,
            { _, _ -> dialogActionListener.performAcceptAction() }
        )
        builder.setNegativeButton(
            textContainer.cancelText,
            { _, _ -> dialogActionListener.performCancelAction() }
        )
        builder.setNeutralButton(
            textContainer.neutralText,
            { _, _ -> dialogActionListener.performNeutralAction() }
        )

        val dialog = builder.create()
        dialog.setCancelable(true)
        // requestFeature runs before show, because window features must be requested before
        // content is added.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.setCanceledOnTouchOutside(false)
        val resources: Resources = VideoCallClient.context.resources
        val displayMetrics = resources.displayMetrics
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        // The width comes from VideoCallClient.context, not the passed context; for example, a
        // screen 1080 pixels wide gives 1015 pixels.
        layoutParams.width = (displayMetrics.widthPixels * 0.94).toInt()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = layoutParams
        dialog.show()
    }
}
