/*
 * Holds one sync task's display row; ActivationRealDataSyncUiState.upsertTask replaces rows by
 * taskName and orders them by sortIndex.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.ui.text.CoreText

data class ActivationRealDataSyncTaskUiState(
    val taskName: String,
    val title: CoreText,
    val scopeText: CoreText,
    val status: ActivationRealDataSyncTaskStatus,
    val success: Boolean,
    val changed: Boolean,
    val rowCount: Int,
    val message: String,
    val sortIndex: Int,
    val reused: Boolean = false,
)
