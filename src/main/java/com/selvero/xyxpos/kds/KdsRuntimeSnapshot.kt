/*
 * Holds one shop's KDS source snapshot, screen UI state and selected service filter alongside a
 * KdsRuntimeRevision; data-class equality compares all five values.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsScreenUiState
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsSourceSnapshot

data class KdsRuntimeSnapshot(
    val shopId: Long,
    val sourceSnapshot: KdsSourceSnapshot,
    val screenUiState: KdsScreenUiState,
    val selectedServiceFilter: KdsServiceFilterType,
    val revision: KdsRuntimeRevision,
)
