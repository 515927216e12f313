package com.seldano.videocall.api

/**
 * Notifications service. ApiFactory creates it, but no call goes through it yet.
 */
interface PushTokenRestApi
