/*
 * One immutable settings entry: its type plus the title and subtitle texts.
 */
package com.selvero.xyxpos.selforder.bean

import androidx.compose.runtime.Immutable

@Immutable
data class SelfSettingItemUiState(
    val type: SelfSettingItemType,
    val title: String,
    val subtitle: String,
)
