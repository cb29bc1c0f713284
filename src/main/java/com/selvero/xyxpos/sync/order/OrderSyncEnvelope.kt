/*
 * Defines the payload that carries one order together with its items and dependent rows for sync,
 * plus two checks on the leader fence values it holds. Dependent lists default to empty and the
 * fence fields default to blank strings and zero. toLeaderFenceToken builds a SyncLeaderFenceToken
 * only when every fence value is usable, while isLeaderFenceCompletelyMissing separates an
 * envelope that sent no fence at all from one with a partial fence.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.text.isBlank
import com.alibaba.fastjson.annotation.JSONField
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings
import com.selvero.xyxpos.core.data.order.HoldOrderEntity
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptRecord
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceSnapshot

/**
 * Returns null instead of a partial token when any value is unusable; e.g. shopId 5 with leaderSn
 * and leaseId set but epoch 0 yields null.
 */
fun OrderSyncEnvelope.toLeaderFenceToken(shopId: Long): SyncLeaderFenceToken? {
    // isBlank also treats whitespace-only strings as missing, and a negative shopId or epoch fails
    // like zero.
    if (
        shopId <= 0L ||
        leaderSn.isBlank() ||
        leaderEpoch <= 0L ||
        leaderLeaseId.isBlank()
    ) {
        return null
    }
    return SyncLeaderFenceToken(
        shopId = shopId,
        leaderSn = leaderSn,
        epoch = leaderEpoch,
        leaseId = leaderLeaseId,
    )
}

/**
 * True only when all three fence fields still hold their defaults; a negative epoch or any
 * non-blank string makes it false, so a partial fence counts as present here yet still gives null
 * from toLeaderFenceToken.
 */
fun OrderSyncEnvelope.isLeaderFenceCompletelyMissing(): Boolean {
    return leaderSn.isBlank() &&
        leaderEpoch == 0L &&
        leaderLeaseId.isBlank()
}

/**
 * incompleteInventoryWarnings is excluded from JSON in both directions, so it never travels with
 * the envelope and its keys need no JSON form.
 */
data class OrderSyncEnvelope(
    val taskType: String,
    val sourceSn: String,
    val sourceDisplayName: String,
    val sentAt: String,
    val masterDataVersion: Long = 0,
    val commandId: String = "",
    val leaderSn: String = "",
    val leaderEpoch: Long = 0,
    val leaderLeaseId: String = "",
    val order: OrderSyncOrder,
    val items: List<OrderSyncItem>,
    val packageItems: List<OrderSyncPackageItem> = emptyList(),
    val details: List<OrderSyncDetail> = emptyList(),
    val payments: List<OrderSyncPayment> = emptyList(),
    val paymentTransactions: List<OrderSyncPaymentTransaction> = emptyList(),
    val taxRecords: List<OrderSyncTaxRecord> = emptyList(),
    val additionalRecords: List<OrderSyncAdditionalRecord> = emptyList(),
    val processes: List<OrderSyncProcess> = emptyList(),
    val processPersistence: OrderProcessPersistenceSnapshot = OrderProcessPersistenceSnapshot(),
    val mutationReceipts: List<OrderMutationReceiptRecord> = emptyList(),
    val kdsStates: List<KdsStateSnapshot> = emptyList(),
    val inventorySnapshots: List<GoodsInventoryEntity> = emptyList(),
    val inventoryConsumptionJson: String? = null,
    val orderFlowConfig: OrderFlowConfigEntity? = null,
    val heldOrder: HoldOrderEntity? = null,
    val closedDeskRecords: List<DeskRecordEntity> = emptyList(),
    val retainedVoid: Boolean = false,
    // Local-only data; excluded from JSON in both directions.
    @get:JSONField(deserialize = false, serialize = false)
    val incompleteInventoryWarnings: Map<Triple<String, Long, Long>, GoodsInventorySnapshotWarnings> =
        emptyMap()
)
