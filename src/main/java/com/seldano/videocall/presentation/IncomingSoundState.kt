package com.seldano.videocall.presentation

/**
 * Internal, so only code in this module can use these states.
 */
internal enum class IncomingSoundState { START, PAUSE, STOP, RESUME }
