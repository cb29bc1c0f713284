package com.selvero.xyxpos.ordersystem.ui

/**
 * Duration in milliseconds, private to this file.
 */
private const val LAUNCHER_FRAME_DISPLAY_MILLIS = 400L
