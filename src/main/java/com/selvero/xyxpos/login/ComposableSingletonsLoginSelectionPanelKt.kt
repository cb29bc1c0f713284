/*
 * Holds a preview lambda that lays out the staff selection panel over the whole preview area, with
 * two sample users and syncing turned off.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Preview content for the staff selection panel with two sample users.
object `ComposableSingletonsLoginSelectionPanelKt` {
    /**
     * The users form a fixed list and onUserSelected is empty, so picking a user does nothing.
     */
    internal val loginSelectionPanelPreview: @Composable () -> Unit = {
        LoginSelectionPanel(
            users = listOf(
                LoginUserUiState("周倩倩", "周", Color(0xFFF6C4B0), Color(0xFF7F5447)),
                LoginUserUiState("王若瑶", "王", Color(0xFFF0D49A), Color(0xFF8E6A45)),
            ),
            isSyncing = false,
            modifier = Modifier.fillMaxSize(),
            onUserSelected = {},
        )
    }
}
