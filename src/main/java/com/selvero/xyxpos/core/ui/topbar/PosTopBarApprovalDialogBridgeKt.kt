/*
 * Composition local that carries an optional callback taking a Long id; it is null when no
 * provider is present.
 */
@file:JvmName("PosTopBarApprovalDialogBridgeKt")

package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalOrderBatchApprovalRequester: ProvidableCompositionLocal<((Long) -> Unit)?> =
    staticCompositionLocalOf { null }
