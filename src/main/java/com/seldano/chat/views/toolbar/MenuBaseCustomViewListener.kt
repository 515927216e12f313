package com.seldano.chat.views.toolbar

/**
 * Callbacks default to no-ops, so implementers override only the events they need.
 */
internal interface MenuBaseCustomViewListener {

    /**
     * User clicks back arrow.
     */
    fun onBackPressedNavigation() {}

    /**
     * Action click.
     */
    fun onCustomAction() {}

    /**
     * User click menu icon.
     */
    fun onNavigationMenu() {}
}
