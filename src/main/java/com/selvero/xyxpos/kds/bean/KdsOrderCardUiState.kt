/*
 * Holds the immutable display state of one order card: its identity, stage, timing, priority,
 * items, stage action and footer text. Defaults cover the identity, stage, service type, action
 * and selection fields.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * Fields without defaults must always be passed in. cardKey defaults to ids 0 and 0, and nothing
 * here ties it to the nullable orderId and detailId.
 */
data class KdsOrderCardUiState(
    val cardKey: KdsOrderCardKey = KdsOrderCardKey(0L, 0L),
    val orderId: Long? = null,
    val detailId: Long? = null,
    val batchCreatedAtMillis: Long? = null,
    val stage: KdsStageTabType = KdsStageTabType.WAIT_GARNISH,
    val orderCode: String,
    val tableCode: String,
    val serviceType: KdsOrderServiceType = KdsOrderServiceType.DINE_IN,
    val progressText: String,
    val elapsedText: CoreText,
    val elapsedMinutes: Int = 0,
    val orderNote: String,
    val priorityLevel: KdsPriorityLevel,
    val rushMultiplierText: CoreText? = null,
    val items: List<KdsOrderItemUiState>,
    val stageActionText: CoreText,
    val actionType: KdsCardActionType = KdsCardActionType.ADVANCE,
    val rollbackSourceStage: KdsStageTabType? = null,
    val canPerformStageAction: Boolean = true,
    val supportsItemSelection: Boolean = true,
    val selectedItemCount: Int = 0,
    val footerText: CoreText
)
