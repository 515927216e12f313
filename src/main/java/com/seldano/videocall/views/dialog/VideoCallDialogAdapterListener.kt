/*
 * Callbacks for the three dialog buttons; each defaults to doing nothing.
 */
package com.seldano.videocall.views.dialog

internal interface VideoCallDialogAdapterListener {
    fun performAcceptAction() {}

    fun performCancelAction() {}

    fun performNeutralAction() {}
}
