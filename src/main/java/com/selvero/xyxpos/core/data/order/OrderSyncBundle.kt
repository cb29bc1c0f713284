/*
 * Groups one order with the records tied to it, such as desk, line items, payments, taxes,
 * processes, KDS states and inventory, into a single immutable value that can be built and passed
 * around as a unit.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.annotation.JSONField
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings

/**
 * Only order and items are required; every other property defaults to null, false or empty. The
 * warnings map is marked so fastjson neither writes nor reads it, so it comes back empty after a
 * JSON round trip. It still counts in the generated equals, hashCode and copy.
 */
data class OrderSyncBundle(
    val order: OrderInfoEntity,
    val deskRecord: DeskRecordEntity? = null,
    val details: List<OrderInfoDetailEntity> = emptyList(),
    val items: List<OrderGoodsItemEntity>,
    val packageItems: List<OrderPackageItemEntity> = emptyList(),
    val payments: List<OrderPaymentEntity> = emptyList(),
    val paymentTransactions: List<OrderPaymentTransactionEntity> = emptyList(),
    val taxRecords: List<OrderTaxRecordEntity> = emptyList(),
    val additionalRecords: List<OrderAdditionalRecordEntity> = emptyList(),
    val processes: List<OrderProcessEntity> = emptyList(),
    val processPersistence: OrderProcessPersistenceSnapshot = OrderProcessPersistenceSnapshot(),
    val mutationReceipts: List<OrderMutationReceiptRecord> = emptyList(),
    val kdsStates: List<KdsStateSnapshot> = emptyList(),
    val inventorySnapshots: List<GoodsInventoryEntity> = emptyList(),
    val inventoryConsumptionJson: String? = null,
    val orderFlowConfig: OrderFlowConfigEntity? = null,
    val heldOrder: HoldOrderEntity? = null,
    val closedDeskRecords: List<DeskRecordEntity> = emptyList(),
    val retainedVoid: Boolean = false,
    @get:JSONField(deserialize = false, serialize = false)
    val incompleteInventoryWarnings: Map<Triple<String, Long, Long>, GoodsInventorySnapshotWarnings> = emptyMap()
)
