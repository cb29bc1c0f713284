/*
 * Identifies which order card the stage-completion confirmation dialog belongs to.
 */
package com.selvero.xyxpos.kds.bean

data class KdsStageCompletionDialogUiState(
    val cardKey: KdsOrderCardKey
)
