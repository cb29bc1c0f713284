/*
 * Builds an audit entry's display fields (order type, table name, take number) from one shop's
 * detail, audit snapshot, order and desk rows. Identity checks run before any merging, so rows
 * that belong to another order or shop fail with IllegalArgumentException. Field by field, live
 * order data wins over the caller's existing value, which wins over the stored snapshot. A blank
 * field falls through to the next source.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

fun resolveOrderAuditPresentation(
    database: CoreRoomDatabase,
    orderId: Long?,
    detailId: Long,
    shopId: Long,
    existing: OrderAuditPresentationSnapshot?
): OrderAuditPresentationSnapshot? {
    val detail = database.orderInfoDetailDao().getById(detailId, shopId)
    // singleOrNull returns null when there are zero snapshots or several, so duplicate snapshots
    // are treated as if none exists.
    val auditSnapshot = database.orderAuditRequestSnapshotDao()
        .getByDetailIds(listOf(detailId), shopId)
        .singleOrNull()
    requireOrderAuditPresentationIdentity(detailId, orderId, shopId, detail, auditSnapshot)
    // Existing values take priority, and snapshot fields fill only its blanks.
    val auditPresentation = mergeOrderAuditPresentation(
        existing,
        auditSnapshot?.let {
            OrderAuditPresentationSnapshot(
                orderType = it.displayOrderType,
                tableName = it.displayTableName,
                takeNo = it.displayTakeNo
            )
        }
    )
    // A null orderId leaves order null, so live orderType and takeNo stay null and the older
    // sources supply them.
    val order = orderId?.let { database.orderInfoDao().getByIdForShop(it, shopId) }
    val deskRecord = order?.deskRecordId?.let { database.deskRecordDao().getById(it, shopId) }
    // The desk's current name wins, and the historical snapshot name is used only when no desk
    // yields a non-empty name.
    val tableName = resolveOrderAuditHistoricalName(
        snapshotName = auditPresentation?.tableName,
        currentName = {
            // First non-empty desk name, trying the desk record's desk before the order's desk.
            sequenceOf(deskRecord?.deskId, order?.deskId)
                .filterNotNull()
                .distinct()
                .mapNotNull { deskId -> database.deskInfoDao().getById(deskId, shopId)?.name }
                .map { value -> value.trim() }
                .firstOrNull(String::isNotEmpty)
        }
    )
    val live = OrderAuditPresentationSnapshot(
        orderType = order?.orderType,
        tableName = tableName,
        takeNo = order?.takeNo
    )
    // Example: live takeNo "  " trims to empty, so a snapshot takeNo "A12" is kept.
    return mergeOrderAuditPresentation(live, auditPresentation)
}

/**
 * Trims, and turns empty or whitespace-only text into null so it can fall through.
 */
private fun mergeOrderAuditPresentationText(value: String?): String? = value
    ?.trim()
    ?.takeIf(String::isNotEmpty)

// Per field, the trimmed non-empty value from current wins, otherwise the one from fallback.
fun mergeOrderAuditPresentation(
    current: OrderAuditPresentationSnapshot?,
    fallback: OrderAuditPresentationSnapshot?
): OrderAuditPresentationSnapshot? {
    // With just one side null, the result is still a new, trimmed copy of the other side.
    if (current == null && fallback == null) {
        return null
    }
    return OrderAuditPresentationSnapshot(
        orderType = mergeOrderAuditPresentationText(current?.orderType)
            ?: mergeOrderAuditPresentationText(fallback?.orderType),
        tableName = mergeOrderAuditPresentationText(current?.tableName)
            ?: mergeOrderAuditPresentationText(fallback?.tableName),
        takeNo = mergeOrderAuditPresentationText(current?.takeNo)
            ?: mergeOrderAuditPresentationText(fallback?.takeNo)
    )
}

fun requireOrderAuditPresentationIdentity(
    detailId: Long,
    orderId: Long?,
    shopId: Long,
    detail: OrderInfoDetailEntity?,
    snapshot: OrderAuditRequestSnapshotEntity?
) {
    // A null orderId passes, while 0 or a negative value fails: null?.let gives null, and null !=
    // false is true.
    require(detailId > 0 && shopId > 0 && orderId?.let { it > 0 } != false) {
        "审核请求业务编号无效"
    }
    // A missing detail is accepted. A detail with no orderId matches any order but must match
    // detailId and shop.
    detail?.let {
        require(
            it.id == detailId &&
                it.deptId == shopId &&
                (it.orderId == null || it.orderId == orderId)
        ) {
            "审核批次归属冲突 detailId=$detailId orderId=$orderId shopId=$shopId " +
                "actualOrderId=${it.orderId} actualShopId=${it.deptId}"
        }
    }
    // The same ownership rule as for the detail, checked against the snapshot's own detailId and
    // shopId.
    snapshot?.let {
        require(
            it.detailId == detailId &&
                it.shopId == shopId &&
                (it.orderId == null || it.orderId == orderId)
        ) {
            "审核快照归属冲突 detailId=$detailId orderId=$orderId shopId=$shopId " +
                "actualOrderId=${it.orderId} actualShopId=${it.shopId}"
        }
    }
}
