package com.seldano.chat.views.relationships

/**
 * What the user does in an invitation code dialog, handed to InvitationCodeAdapter.
 */
interface InvitationCodeDialogActions
