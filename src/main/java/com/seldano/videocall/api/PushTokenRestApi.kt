package com.seldano.videocall.api

/**
 * The notifications service, as ApiFactory creates it for the notifications environment.
 */
interface PushTokenRestApi
