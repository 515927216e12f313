package com.seldano.mdsecure.sharedpref

/**
 * Told whether resetting the stored session data worked.
 */
interface OnResetDataListener {
    fun dataResetSuccessFul()

    fun dataResetError(e: Exception)
}
