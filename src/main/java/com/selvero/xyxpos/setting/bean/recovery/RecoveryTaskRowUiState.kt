/*
 * Text shown for one recovery task row, identified by its id.
 */
package com.selvero.xyxpos.setting.bean.recovery

data class RecoveryTaskRowUiState(
    val id: String,
    val title: String,
    val subtitle: String,
    val errorText: String
)
