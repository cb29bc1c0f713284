/*
 * Holds one immutable snapshot of what the KDS screen shows: header texts, tab and filter lists,
 * order cards, dish columns, merged tiles, open dialogs, and loading, error and busy flags.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * As a data class, a changed state can be made with copy. Seven fields have no default and must
 * always be given. Both millisecond deadlines default to Long.MAX_VALUE, so no real clock time
 * reaches them until they are set. contentReady starts true and actionRunning starts false.
 */
data class KdsScreenUiState(
    val timeoutSpeechCandidates: List<KdsTimeoutSpeechCandidate> = emptyList(),
    val nextTimeoutAtMillis: Long = Long.MAX_VALUE,
    val displayWindowValidUntilMillis: Long = Long.MAX_VALUE,
    val stationSubtitle: CoreText,
    val currentTimeText: String,
    val stageTabs: List<KdsStageTabUiState>,
    val quickFilters: List<KdsQuickFilterUiState>,
    val selectedServiceFilter: KdsServiceFilterType,
    val viewTabs: List<KdsViewTabUiState>,
    val pageMode: KdsPageMode,
    val searchState: KdsSearchUiState = KdsSearchUiState(),
    val orderCards: List<KdsOrderCardUiState> = emptyList(),
    val bottomQueueChips: List<KdsBottomQueueChipUiState> = emptyList(),
    val dishColumns: List<KdsDishColumnUiState> = emptyList(),
    val mergedTiles: List<KdsMergedDishTileUiState> = emptyList(),
    val mergedDetailPanels: List<KdsMergedDishDetailPanelUiState> = emptyList(),
    val mergedDetailPanel: KdsMergedDishDetailPanelUiState? = null,
    val orderSelectionState: KdsOrderSelectionUiState = KdsOrderSelectionUiState(),
    val quantityDialogState: KdsOrderQuantityDialogUiState? = null,
    val stageCompletionDialogState: KdsStageCompletionDialogUiState? = null,
    val contentReady: Boolean = true,
    val loadErrorMessage: String? = null,
    val actionRunning: Boolean = false
)
