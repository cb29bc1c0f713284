/*
 * Pairs a loaded handover detail UI state with whether its snapshot was stable.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailUiState

private data class RuntimeHandoverDetailLoadResult(
    val uiState: ShiftHandoverDetailUiState,
    val snapshotStable: Boolean,
)
