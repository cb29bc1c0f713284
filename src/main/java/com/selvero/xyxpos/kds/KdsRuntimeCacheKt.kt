/*
 * Delegates a runtime snapshot's display-time check to its screen UI state.
 */
@file:JvmName("KdsRuntimeCacheKt")

package com.selvero.xyxpos.kds

fun KdsRuntimeSnapshot.canDisplayAt(nowMillis: Long): Boolean =
    screenUiState.canDisplayAt(nowMillis)
