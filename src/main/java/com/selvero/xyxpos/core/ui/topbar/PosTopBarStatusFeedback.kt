/*
 * Tap feedback is either a string message with format arguments and a warning flag, or opening
 * network settings.
 */
package com.selvero.xyxpos.core.ui.topbar

sealed interface PosTopBarStatusFeedback {
    data class Message(
        val textResId: Int,
        val formatArgs: List<Any> = emptyList(),
        val warning: Boolean = false
    ) : PosTopBarStatusFeedback

    data object OpenNetworkSettings : PosTopBarStatusFeedback
}
