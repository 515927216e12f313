package com.seldano.chat.views.relationships

import android.content.Context

/**
 * Implementations display the dialog and report user actions through the given
 * InvitationCodeDialogActions.
 */
interface InvitationCodeAdapter {

    /**
     * Shows an invitation code dialog.
     *
     * @param context - context.
     * @param actionListener - action listener, to notify the event to the app.
     */
    fun showInvitationCodeDialog(
        context: Context,
        actionListener: InvitationCodeDialogActions
    )
}
