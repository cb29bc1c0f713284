/*
 * Turns a remote order snapshot, held as fastjson objects, into local order, payment, batch,
 * desk-record and item entities, and merges each with the row already stored. The parsing
 * functions read and check the JSON, and throw IllegalArgumentException when a batch or desk
 * record belongs to another order or shop. Each merge function trusts the stored row only when its
 * identity matches the incoming one. It then picks, field by field, between the remote value and
 * the local one. Timestamps go through establishedTime (the stored non-blank value wins) or
 * latestTime (the later value wins). No state is kept between calls.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordOrderBindingPolicy
import com.selvero.xyxpos.core.data.desk.isRuntimeActive
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.realdata.BackendDeskProjectionPolicy
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import java.util.Locale

object OrderRemoteSnapshotItems {

    /**
     * Approval statuses that mergeDetails treats as final on the local side. The stored status is
     * trimmed and uppercased before it is checked against this set, but the incoming status is
     * compared as it stands, which works because details() stores enum names.
     */
    private val LOCAL_FINAL_APPROVE_STATUSES = setOf(
        "PASS",
        "REFUSE",
        "CANCEL"
    )

    /**
     * Financial values lifted from a snapshot. Each one is null when its key is absent, and
     * orderMode is derived by OrderReportModePolicy, not read directly.
     */
    data class FinancialFields(
        val orderMode: String?,
        val additionalFee: BigDecimal?,
        val taxAmount: BigDecimal?,
        val goodsIncome: BigDecimal?,
        val calculate: Boolean?,
        val receptionPay: Boolean?,
        val billingDate: String?
    )

    /**
     * Maps the raw value through OrderLifecycleStatus and returns that status's canonical storage
     * string, so spelling variants the enum accepts collapse to one form.
     */
    fun localOrderStatus(value: String?): String = OrderLifecycleStatus.requireFromStorageValue(value).storageValue

    /**
     * orderMode combines orderSource and orderMode through the report-mode policy. The other
     * fields are copied as typed reads of the same keys.
     */
    fun financialFields(data: JSONObject): FinancialFields = FinancialFields(
        orderMode = OrderReportModePolicy.resolve(
            orderSource = data.getString("orderSource"),
            orderMode = data.getString("orderMode")
        ),
        additionalFee = data.getBigDecimal("additionalFee"),
        taxAmount = data.getBigDecimal("taxAmount"),
        goodsIncome = data.getBigDecimal("goodsIncome"),
        calculate = data.getBoolean("calculate"),
        receptionPay = data.getBoolean("receptionPay"),
        billingDate = data.getString("billingDate")
    )

    /**
     * Builds the stored order from the remote row. Incoming values win by default, and the local
     * row fills gaps, keeps settlement data on settled or returned orders, and keeps its device
     * and handover ids. officialDeskId sits between the remote and the local desk id.
     */
    fun mergeOrderLocalFields(
        incoming: OrderInfoEntity,
        existing: OrderInfoEntity?,
        officialDeskId: Long?
    ): OrderInfoEntity {
        // The stored row counts only when it has a non-null id equal to the incoming id and the
        // same deptId. Otherwise every fallback below behaves as if nothing were stored.
        val safeExisting = existing
            ?.takeIf { it.id != null && it.id == incoming.id && it.deptId == incoming.deptId }
        // A local SETTLE or RETURN status protects the local settle time and settlement identity
        // from being overwritten by the snapshot.
        val protectsLocalSettle = safeExisting != null &&
            OrderLifecycleStatus.fromStorageValue(safeExisting.orderStatus) in setOf(
                OrderLifecycleStatus.SETTLE,
                OrderLifecycleStatus.RETURN
            )
        // Only a stored row with a positive id and deptId may lend its mode, and only ONLINE or
        // OFFLINE. For example, incoming "" with stored "OFFLINE" gives "OFFLINE", but incoming ""
        // with any other stored value keeps "".
        val stableOrderMode = safeExisting
            ?.takeIf { (it.id ?: 0L) > 0L && (it.deptId ?: 0L) > 0L }
            ?.orderMode
            ?.takeIf { it == "ONLINE" || it == "OFFLINE" }
        val incomingOrderMode = incoming.orderMode
        // Local settlement data is reused only as a complete set: a non-blank source, a non-null
        // autoSettle, and either autoSettle true or a settle user. autoSettle, settleUserId and
        // settleSource then all come from this one row, so they stay consistent.
        val safeExistingAutoSettle = if (protectsLocalSettle) {
            safeExisting
                ?.takeIf {
                    !it.settleSource.isNullOrBlank() &&
                        it.autoSettle != null &&
                        (it.autoSettle == true || it.settleUserId != null)
                }
        } else {
            null
        }
        // The copy starts from the incoming row. Note that deviceSn (when non-blank) and
        // handoverId prefer the stored value over the remote one.
        return incoming.copy(
            orderMode = if (incomingOrderMode.isNullOrBlank() && stableOrderMode != null) {
                stableOrderMode
            } else {
                incomingOrderMode
            },
            // 本地 deskId 只作为低优先级兜底。
            deskId = incoming.deskId ?: officialDeskId ?: safeExisting?.deskId,
            deskAreaId = incoming.deskAreaId ?: safeExisting?.deskAreaId,
            serviceStaffName = incoming.serviceStaffName ?: safeExisting?.serviceStaffName,
            serviceRate = incoming.serviceRate ?: safeExisting?.serviceRate,
            settleAmount = incoming.settleAmount ?: safeExisting?.settleAmount,
            createTime = establishedTime(
                existing = safeExisting?.createTime,
                incoming = incoming.createTime
            ),
            settleTime = if (protectsLocalSettle) {
                // On a protected order, a non-blank local settle time is kept even if the snapshot
                // sends a different one.
                establishedTime(
                    existing = safeExisting?.settleTime,
                    incoming = incoming.settleTime
                )
            } else {
                // When the order is not protected, the remote settle time is taken as is,
                // including null.
                incoming.settleTime
            },
            autoSettle = safeExistingAutoSettle?.autoSettle
                ?: incoming.autoSettle
                ?: safeExisting?.autoSettle,
            settleUserId = if (safeExistingAutoSettle != null) {
                // Keeps the local settle user together with its source and autoSettle flag.
                safeExistingAutoSettle.settleUserId
            } else if (incoming.autoSettle == true) {
                // A remote auto-settle clears the user, since that settlement has no operator.
                // Otherwise the remote user wins and the stored one is the fallback.
                null
            } else {
                incoming.settleUserId ?: safeExisting?.settleUserId
            },
            settleSource = safeExistingAutoSettle?.settleSource
                ?: incoming.settleSource
                ?: safeExisting?.settleSource,
            locked = incoming.locked ?: safeExisting?.locked,
            deviceSn = safeExisting?.deviceSn?.takeIf { it.isNotBlank() } ?: incoming.deviceSn,
            handoverId = safeExisting?.handoverId ?: incoming.handoverId
        )
    }

    /**
     * Merges a remote payment with the stored one. The remote row generally wins, but a stored
     * payment in a terminal PayStatus keeps its creator and can supply vipMemId, and the
     * confirmed-change and refund fields always prefer the stored values.
     */
    fun mergePaymentLocalFields(
        incoming: OrderPaymentEntity,
        existing: OrderPaymentEntity?
    ): OrderPaymentEntity {
        // Identity here also requires the same orderId, so a stored payment moved under another
        // order is ignored.
        val safeExisting = existing
            ?.takeIf {
                it.id != null &&
                    it.id == incoming.id &&
                    it.orderId == incoming.orderId &&
                    it.deptId == incoming.deptId
            }
        // A blank remote payNo counts as missing, so it cannot erase the stored number.
        val incomingPayNo = incoming.payNo?.takeIf { it.isNotBlank() }
        val existingPayNo = safeExisting?.payNo
        return incoming.copy(
            payNo = incomingPayNo ?: existingPayNo,
            createBy = if (PayStatus.fromValue(safeExisting?.payStatus)?.isTerminal == true) {
                // Once the stored payment is terminal, its non-blank creator is fixed.
                safeExisting?.createBy?.takeIf { it.isNotBlank() } ?: incoming.createBy
            } else {
                // While the stored payment is still open, a non-blank remote creator replaces the
                // local one.
                incoming.createBy?.takeIf { it.isNotBlank() } ?: safeExisting?.createBy
            },
            createTime = establishedTime(
                existing = safeExisting?.createTime,
                incoming = incoming.createTime
            ),
            vipMemId = incoming.vipMemId
                ?: safeExisting
                    ?.takeIf { PayStatus.fromValue(it.payStatus)?.isTerminal == true }
                    ?.vipMemId,
            qrCode = incoming.qrCode?.takeIf { it.isNotBlank() } ?: safeExisting?.qrCode,
            handoverId = resolveOrderPaymentHandoverId(
                existingPaymentPresent = safeExisting != null,
                existingPayStatus = safeExisting?.payStatus,
                incomingPayStatus = incoming.payStatus,
                existingHandoverId = safeExisting?.handoverId,
                incomingHandoverId = incoming.handoverId
            ),
            confirmedChangeAmount = safeExisting?.confirmedChangeAmount
                ?: incoming.confirmedChangeAmount,
            confirmedChangeTime = safeExisting?.confirmedChangeTime
                ?: incoming.confirmedChangeTime,
            refundedAmount = safeExisting?.refundedAmount ?: incoming.refundedAmount
        ).mergeStaffIdentity(safeExisting)
    }

    /**
     * Parses the snapshot's batch rows. An absent details array gives an empty list. A null entry,
     * an id that is missing or not above zero, a foreign order or shop, an unknown approval
     * status, or a repeated id each throw IllegalArgumentException.
     */
    fun details(
        data: JSONObject,
        expectedOrderId: Long,
        expectedShopId: Long
    ): List<OrderInfoDetailEntity> {
        val details = data.getJSONArray("details") ?: return emptyList()
        val rows = (0 until details.size).map { index ->
            val value = details.getJSONObject(index)
                ?: throw IllegalArgumentException("订单批次结构无效 index=$index")
            val id = value.getLong("id")?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("订单批次缺少有效主键 index=$index")
            val orderId = value.getLong("orderId")
            val shopId = value.getLong("deptId")
            // A missing orderId or deptId reads as null and fails this check, because both
            // expected ids are non-null.
            if (orderId != expectedOrderId || shopId != expectedShopId) {
                throw IllegalArgumentException(
                    "订单批次不属于当前订单或门店 detailId=$id orderId=$orderId shopId=$shopId"
                )
            }
            // Remote times arrive in UTC and are converted to the local storage format before any
            // comparison with stored rows.
            val lotTime = CoreTimeManager.utcDateTimeToStorage(value.getString("lotTime"))
            val createTime = CoreTimeManager.utcDateTimeToStorage(value.getString("createTime"))
            // A missing status defaults to INIT. The stored value is the enum name, so merges
            // compare canonical names.
            val approveValue = value.getString("approveStatus") ?: "INIT"
            val normalizedApproveStatus = OrderApprovalStatus.fromValue(approveValue)
                ?.name
                ?: throw IllegalArgumentException("未知审核状态 value=${value.getString("approveStatus")}")
            val auditTime = CoreTimeManager.utcDateTimeToStorage(value.getString("auditTime"))
            val updateTime = CoreTimeManager.utcDateTimeToStorage(value.getString("updateTime"))
            OrderInfoDetailEntity(
                id = id,
                orderId = orderId,
                source = value.getString("source"),
                lotNum = value.getInteger("lotNum"),
                lotTime = lotTime,
                action = value.getString("action"),
                remark = value.getString("remark"),
                approveStatus = normalizedApproveStatus,
                auditName = value.getString("auditName") ?: "",
                auditTime = auditTime,
                deptId = shopId,
                createBy = value.getString("createBy"),
                createTime = createTime,
                updateBy = value.getString("updateBy"),
                updateTime = updateTime
            )
        }
        // The ids are non-null by construction, so any drop in the distinct count means the same
        // id appeared twice.
        if (rows.mapNotNull(OrderInfoDetailEntity::id).distinct().size != rows.size) {
            throw IllegalArgumentException("订单批次主键重复")
        }
        return rows
    }

    /**
     * Merges remote batches into the stored ones. Rows follow the incoming order, keep their first
     * known times, and keep a local final audit unless the caller accepts a remote final status.
     * Stored rows missing from the snapshot survive only when their id is in protectedDetailIds.
     */
    fun mergeDetails(
        incoming: List<OrderInfoDetailEntity>,
        existing: List<OrderInfoDetailEntity>,
        protectedDetailIds: Set<Long> = emptySet(),
        acceptIncomingTerminal: Boolean = false
    ): List<OrderInfoDetailEntity> {
        // If the stored list repeats an id, the last row with that id is the one compared.
        val existingById = existing.associateBy(OrderInfoDetailEntity::id)
        val incomingIds = incoming.mapNotNull(OrderInfoDetailEntity::id).toSet()
        val merged = incoming.map { row ->
            val old = existingById[row.id] ?: return@map row
            val localStatus = old.approveStatus
                ?.trim()
                ?.uppercase(Locale.ROOT)
            // For example, with local "pass" (normalized to PASS) and incoming INIT, the local row
            // is kept. With acceptIncomingTerminal true and incoming REFUSE, the remote status
            // replaces it. With the flag false, any local final status stays.
            val preserveLocalTerminal = localStatus in LOCAL_FINAL_APPROVE_STATUSES &&
                (!acceptIncomingTerminal || row.approveStatus !in LOCAL_FINAL_APPROVE_STATUSES)
            row.copy(
                lotTime = establishedTime(
                    existing = old.lotTime,
                    incoming = row.lotTime
                ),
                createTime = establishedTime(
                    existing = old.createTime,
                    incoming = row.createTime
                ),
                approveStatus = if (preserveLocalTerminal) {
                    old.approveStatus
                } else {
                    row.approveStatus
                },
                remark = if (preserveLocalTerminal && localStatus in setOf("REFUSE", "CANCEL")) {
                    old.remark
                } else {
                    row.remark
                },
                auditName = if (preserveLocalTerminal) {
                    old.auditName
                } else {
                    row.auditName
                },
                auditTime = if (preserveLocalTerminal) {
                    old.auditTime
                } else {
                    row.auditTime
                },
                updateBy = if (preserveLocalTerminal) {
                    old.updateBy
                } else {
                    row.updateBy
                },
                updateTime = if (preserveLocalTerminal) {
                    old.updateTime
                } else {
                    row.updateTime
                },
                sourceSn = old.sourceSn?.takeIf(String::isNotBlank)
                    ?: row.sourceSn?.takeIf(String::isNotBlank)
            )
        }
        // Stored rows absent from the snapshot are dropped unless protected. Protected rows are
        // appended after the merged incoming rows.
        val stalePendingRows = existing.filter { row ->
            val id = row.id
            id in protectedDetailIds && id !in incomingIds
        }
        return merged + stalePendingRows
    }

    /**
     * Builds the desk record from the snapshot after checking its id and shop. orderId is set to 0
     * and both flow statuses to null, so mergeDeskRecord and the binding policy decide them.
     */
    fun deskRecord(
        data: JSONObject,
        expectedRecordId: Long,
        expectedShopId: Long,
        orderType: String?
    ): DeskRecordEntity {
        val id = data.getLong("id")
        val shopId = data.getLong("deptId")
        if (id != expectedRecordId || shopId != expectedShopId) {
            throw IllegalArgumentException("开桌记录不属于当前订单或门店 recordId=$id shopId=$shopId")
        }
        return DeskRecordEntity(
            id = id,
            deskId = data.getLong("deskId"),
            dinerNumber = data.getInteger("dinerNumber"),
            orderId = 0L,
            deptId = shopId,
            orderFlowStatus = null,
            deskFlowStatus = null,
            orderType = orderType,
            openDeskRemarkText = data.getString("remark"),
            closeTime = CoreTimeManager.utcDateTimeToStorage(data.getString("closeTime")),
            status = data.getBoolean("status"),
            createBy = data.getString("createBy"),
            createTime = CoreTimeManager.utcDateTimeToStorage(data.getString("createTime")),
            updateBy = data.getString("updateBy"),
            updateTime = CoreTimeManager.utcDateTimeToStorage(data.getString("updateTime"))
        )
    }

    /**
     * Merges a remote desk record with the stored one. The branches are checked in order: a
     * locally emptied record, an explicit remote close, a fully settled session, and otherwise a
     * repair from relatedOrders.
     */
    fun mergeDeskRecord(
        incoming: DeskRecordEntity,
        existing: DeskRecordEntity?,
        allDeskOrdersSettled: Boolean = false,
        settledAt: String? = null,
        relatedOrders: List<OrderInfoEntity> = emptyList()
    ): DeskRecordEntity {
        val safeExisting = existing
            ?.takeIf { it.id != null && it.id == incoming.id && it.deptId == incoming.deptId }
        // A record already closed and marked EMPTY locally is final, and the snapshot is ignored.
        if (safeExisting?.status == false && safeExisting.deskFlowStatus == "EMPTY") {
            return safeExisting
        }
        // An active local session is protected unless the snapshot explicitly closes it; a null
        // remote status still protects it.
        val protectsRuntime = safeExisting?.isRuntimeActive() == true && incoming.status != false
        val preservedRuntime = if (protectsRuntime) safeExisting else null
        // Runtime binding (order id above zero and the flow statuses) comes only from a protected
        // session. Member and staff text always prefer the stored values.
        var merged = incoming.copy(
            orderId = preservedRuntime
                ?.orderId
                ?.takeIf { it > 0L }
                ?: incoming.orderId,
            memberId = safeExisting?.memberId ?: incoming.memberId,
            memberText = safeExisting?.memberText ?: incoming.memberText,
            serviceStaffText = safeExisting?.serviceStaffText ?: incoming.serviceStaffText,
            orderFlowStatus = preservedRuntime?.orderFlowStatus ?: incoming.orderFlowStatus,
            deskFlowStatus = preservedRuntime?.deskFlowStatus ?: incoming.deskFlowStatus,
            orderType = incoming.orderType ?: safeExisting?.orderType
        )
        // Binding normalization runs before the close checks, so both close branches start from
        // the normalized record.
        merged = DeskRecordOrderBindingPolicy.normalizeIncoming(merged, safeExisting)
        // A remote close always ends as status false with desk flow EMPTY.
        if (incoming.status == false) {
            return merged.copy(
                status = false,
                deskFlowStatus = "EMPTY"
            )
        }
        // For example, with no remote deskId the session ends (status false, EMPTY). With a deskId
        // and a protected session whose stored desk flow is not EMPTY, it stays open as
        // TO_BE_CLEANED. In both cases the order flow becomes SETTLE.
        if (allDeskOrdersSettled && (incoming.deskId == null || preservedRuntime != null)) {
            val sessionEnded = incoming.deskId == null ||
                safeExisting?.deskFlowStatus == "EMPTY"
            return merged.copy(
                closeTime = merged.closeTime?.takeIf(String::isNotBlank) ?: settledAt,
                status = !sessionEnded,
                orderFlowStatus = OrderLifecycleStatus.SETTLE.storageValue,
                deskFlowStatus = if (sessionEnded) {
                    "EMPTY"
                } else {
                    "TO_BE_CLEANED"
                }
            )
        }
        // The desk binding is repaired from the related orders. The projection policy then
        // receives both the pre-repair and the repaired record to decide on pending cleanup.
        val repairedDeskMerged = DeskRecordOrderBindingPolicy.repairFromOrders(merged, relatedOrders)
        return BackendDeskProjectionPolicy.preservePendingCleanup(merged, repairedDeskMerged)
    }

    /**
     * A remote serve-meal flag forces COMPLETED. Otherwise the local value is matched exactly
     * against storage values, and null or unknown values fall back to initialProcess.
     */
    fun kdsProcess(
        remoteServeMeal: Boolean?,
        localValue: String?,
        initialProcess: OrderGoodsKdsProcess
    ): OrderGoodsKdsProcess {
        return when {
            remoteServeMeal == true -> OrderGoodsKdsProcess.COMPLETED
            else -> OrderGoodsKdsProcess.entries.firstOrNull { it.storageValue == localValue } ?: initialProcess
        }
    }

    /**
     * Merges a remote goods item with the stored one, then passes the result and the stored row to
     * the freeze policy, which applies freezeSnapshotFields.
     */
    fun mergeGoodsLocalTimes(
        incoming: OrderGoodsItemEntity,
        existing: OrderGoodsItemEntity?,
        freezeSnapshotFields: Boolean = false,
        authoritativeCompletionTime: Boolean = false
    ): OrderGoodsItemEntity {
        val safeExisting = existing
            ?.takeIf { it.hasSameIdentity(incoming) }
        val preserveLocalCompleted = safeExisting != null &&
            OrderGoodsKdsProcess.fromStorageValue(safeExisting.kdsProcess) == OrderGoodsKdsProcess.COMPLETED
        return OrderItemSnapshotFreezePolicy.mergeGoodsItem(
            incoming = incoming.copy(
                createTime = establishedTime(
                    existing = safeExisting?.createTime,
                    incoming = incoming.createTime
                ),
                mealEndTime = if (
                    authoritativeCompletionTime &&
                    OrderGoodsKdsProcess.fromStorageValue(incoming.kdsProcess) !=
                        OrderGoodsKdsProcess.COMPLETED
                ) {
                    // When the remote side is authoritative and the item is not completed there,
                    // any completion time is cleared, even a local one.
                    null
                } else if (preserveLocalCompleted) {
                    // Authoritative remote time first, stored time as fallback. Otherwise the
                    // stored completion time wins. The argument names are swapped on purpose to
                    // flip the priority.
                    if (authoritativeCompletionTime) {
                        establishedTime(
                            existing = incoming.mealEndTime,
                            incoming = safeExisting?.mealEndTime
                        )
                    } else {
                        establishedTime(
                            existing = safeExisting?.mealEndTime,
                            incoming = incoming.mealEndTime
                        )
                    }
                } else {
                    // When the item is not completed locally, the remote completion time is used
                    // unchanged.
                    incoming.mealEndTime
                },
                rushStatus = if (incoming.rushStatus == true || safeExisting?.rushStatus == true) {
                    // A rush flag is sticky: true on either side stays true.
                    true
                } else {
                    incoming.rushStatus ?: safeExisting?.rushStatus
                },
                rushTime = latestTime(
                    existing = safeExisting?.rushTime,
                    incoming = incoming.rushTime
                ),
                specName = incoming.specName ?: safeExisting?.specName
            ),
            existing = safeExisting,
            frozen = freezeSnapshotFields
        )
    }

    /**
     * Same completion-time rules as mergeGoodsLocalTimes, applied to package items and their
     * freeze policy, without rush or spec fields.
     */
    fun mergePackageLocalTimes(
        incoming: OrderPackageItemEntity,
        existing: OrderPackageItemEntity?,
        freezeSnapshotFields: Boolean = false,
        authoritativeCompletionTime: Boolean = false
    ): OrderPackageItemEntity {
        val safeExisting = existing
            ?.takeIf { it.hasSameIdentity(incoming) }
        val preserveLocalCompleted = safeExisting != null &&
            OrderGoodsKdsProcess.fromStorageValue(safeExisting.kdsProcess) == OrderGoodsKdsProcess.COMPLETED
        return OrderItemSnapshotFreezePolicy.mergePackageItem(
            incoming = incoming.copy(
                createTime = establishedTime(
                    existing = safeExisting?.createTime,
                    incoming = incoming.createTime
                ),
                mealEndTime = if (
                    authoritativeCompletionTime &&
                    OrderGoodsKdsProcess.fromStorageValue(incoming.kdsProcess) !=
                        OrderGoodsKdsProcess.COMPLETED
                ) {
                    null
                } else if (preserveLocalCompleted) {
                    if (authoritativeCompletionTime) {
                        establishedTime(
                            existing = incoming.mealEndTime,
                            incoming = safeExisting?.mealEndTime
                        )
                    } else {
                        establishedTime(
                            existing = safeExisting?.mealEndTime,
                            incoming = incoming.mealEndTime
                        )
                    }
                } else {
                    incoming.mealEndTime
                }
            ),
            existing = safeExisting,
            frozen = freezeSnapshotFields
        )
    }

    /**
     * Only createTime is merged. Both ids must be non-null and equal, and orderId and deptId must
     * match, before the stored time is kept.
     */
    fun mergeTaxRecordLocalTime(
        incoming: OrderTaxRecordEntity,
        existing: OrderTaxRecordEntity?
    ): OrderTaxRecordEntity {
        val safeExisting = existing
            ?.takeIf {
                it.id != null &&
                    incoming.id != null &&
                    it.id == incoming.id &&
                    it.orderId == incoming.orderId &&
                    it.deptId == incoming.deptId
            }
        return incoming.copy(
            createTime = establishedTime(
                existing = safeExisting?.createTime,
                incoming = incoming.createTime
            )
        )
    }

    /**
     * Same rule as the tax record: a matching stored row only keeps its first non-blank
     * createTime.
     */
    fun mergeAdditionalRecordLocalTime(
        incoming: OrderAdditionalRecordEntity,
        existing: OrderAdditionalRecordEntity?
    ): OrderAdditionalRecordEntity {
        val safeExisting = existing
            ?.takeIf {
                it.id != null &&
                    incoming.id != null &&
                    it.id == incoming.id &&
                    it.orderId == incoming.orderId &&
                    it.deptId == incoming.deptId
            }
        return incoming.copy(
            createTime = establishedTime(
                existing = safeExisting?.createTime,
                incoming = incoming.createTime
            )
        )
    }

    /**
     * Same id (non-null), order and dept. This is the guard that lets item merges reuse stored
     * values.
     */
    private fun OrderGoodsItemEntity.hasSameIdentity(incoming: OrderGoodsItemEntity): Boolean =
        id != null &&
            incoming.id == id &&
            orderId == incoming.orderId &&
            deptId == incoming.deptId

    private fun OrderPackageItemEntity.hasSameIdentity(incoming: OrderPackageItemEntity): Boolean =
        id != null &&
            incoming.id == id &&
            orderId == incoming.orderId &&
            deptId == incoming.deptId

    // 已有非空时间优先，否则取新值
    private fun establishedTime(existing: String?, incoming: String?): String? =
        existing?.takeIf { it.isNotBlank() } ?: incoming

    // 取两者中较晚的时间；无法解析时按字符串比较
    private fun latestTime(existing: String?, incoming: String?): String? {
        // A blank or missing side yields the other one unchanged.
        val existingTime = existing?.takeIf { it.isNotBlank() } ?: return incoming
        val incomingTime = incoming?.takeIf { it.isNotBlank() } ?: return existingTime
        val existingMillis = CoreTimeManager.parseStorageDateTimeMillis(existingTime)
        val incomingMillis = CoreTimeManager.parseStorageDateTimeMillis(incomingTime)
        return if (existingMillis != null && incomingMillis != null) {
            if (existingMillis < incomingMillis) incomingTime else existingTime
        } else {
            // When either side cannot be parsed, the strings are compared lexicographically, which
            // orders correctly only when both use the same zero-padded format.
            maxOf(existingTime, incomingTime)
        }
    }

    /**
     * Returns null only when the snapshot has neither the item key nor details, so callers can
     * tell an absent list from an empty one.
     */
    fun goods(data: JSONObject): JSONArray? = data.orderArray("orderGoodsItems")

    fun packages(data: JSONObject): JSONArray? = data.orderArray("orderPackageItems")

    /**
     * A top-level key wins, and a null value there becomes an empty array. Otherwise the item
     * arrays of each detail are concatenated in order.
     */
    private fun JSONObject.orderArray(itemKey: String): JSONArray? {
        if (containsKey(itemKey)) return getJSONArray(itemKey) ?: JSONArray()
        if (!containsKey("details")) return null
        val details = getJSONArray("details") ?: return JSONArray()
        return JSONArray().also { flattened ->
            for (index in 0 until details.size) {
                // Null detail entries and details without the key are skipped.
                details.getJSONObject(index)?.getJSONArray(itemKey)?.let(flattened::addAll)
            }
        }
    }
}
