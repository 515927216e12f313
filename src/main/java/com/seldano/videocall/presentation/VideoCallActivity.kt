package com.seldano.videocall.presentation

private const val LOG_TAG = "VideoCallActivity"
