package com.seldano.videocall.presentation

/**
 * Private, so only code in this file can use these states.
 */
private enum class IncomingSoundState { START, PAUSE, STOP, RESUME }
