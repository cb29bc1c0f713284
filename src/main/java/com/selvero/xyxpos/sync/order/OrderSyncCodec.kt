/*
 * Converts an order and everything attached to it into one JSON snapshot for order sync, and turns
 * received snapshots back into local entities. On the sending side, buildEnvelope maps an
 * OrderSyncBundle into wire objects and stamps a command id derived from the encoded envelope.
 * encode then serialises it with fastjson. On the receiving side, decode parses the JSON into an
 * OrderSyncEnvelope, requireCommandId re-derives the id from the raw text and compares it, and
 * toBundle checks shop scope and cross-references before rebuilding an OrderSyncBundle. The init
 * block wires that same decode, check and rebuild chain into SyncOutboxConflationContracts.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.fastjson.serializer.ValueFilter
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.isRuntimeActive
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings
import com.selvero.xyxpos.core.data.goods.snapshotTargetKey
import com.selvero.xyxpos.core.data.order.HoldOrderEntity
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptRecord
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.order.OrderPaymentTransactionEntity
import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.order.OrderSyncSnapshotCompletenessPolicy
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.toDiningType
import com.selvero.xyxpos.core.data.order.toOrderMethod
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.OrderSnapshotCommandIdentity
import com.selvero.xyxpos.core.data.sync.SyncOutboxConflationContracts
import com.selvero.xyxpos.core.data.sync.syncArray
import com.selvero.xyxpos.core.data.sync.syncBoolean
import com.selvero.xyxpos.core.data.sync.syncBooleanValue
import com.selvero.xyxpos.core.data.sync.syncInt
import com.selvero.xyxpos.core.data.sync.syncIntValue
import com.selvero.xyxpos.core.data.sync.syncLong
import com.selvero.xyxpos.core.data.sync.syncLongValue
import com.selvero.xyxpos.core.data.sync.syncObject
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import java.math.BigDecimal
import java.security.MessageDigest

/**
 * Stateless apart from the validator hook installed in init. Every method either returns a new
 * value or throws, so callers can treat any exception as "this snapshot is unusable".
 */
object OrderSyncCodec {
    const val TASK_TYPE_ORDER_SYNC = "order_sync"
    private const val ORDER_COMMAND_ID_PREFIX = "order-command-"
    /**
     * A valid command id is the prefix followed by exactly 64 more characters. For this prefix
     * that is 14 + 64 = 78 characters in total, which requireCommandId checks before comparing
     * content.
     */
    private const val ORDER_COMMAND_ID_LENGTH = ORDER_COMMAND_ID_PREFIX.length + 64

    /**
     * Runs once, when the object is first touched, so the outbox validator is only set after
     * something has referenced OrderSyncCodec. The lambda accepts content only if it decodes, its
     * commandId matches the content, and toBundle's shop and reference checks pass. Any failure
     * surfaces as the exception thrown by that step.
     */
    init {
        SyncOutboxConflationContracts.validateOrderSnapshot = { content ->
            val envelope = decode(content)
            requireCommandId(content, envelope)
            toBundle(envelope)
        }
    }

    /**
     * Encode the full order snapshot payload.
     */
    fun encode(envelope: OrderSyncEnvelope): String {
        // fastjson calls this filter for every property it writes, passing the owning object, the
        // property name and the value. Whatever the filter returns is serialised in place of the
        // value. Only two envelope properties are rewritten; everything else passes through
        // unchanged.
        val filter = ValueFilter { owner, name, value ->
            when {
                // Each KDS state encodes itself to a JSON string. Parsing that string back into a
                // JSONObject makes it nest as a real object instead of a quoted string. decode
                // reverses this by calling toJSONString on each row before
                // KdsStateSnapshot.decodeState.
                owner is OrderSyncEnvelope && name == "kdsStates" -> {
                    owner.kdsStates.map { com.alibaba.fastjson.JSON.parseObject(it.encodeState()) }
                }

                // This branch only applies when decode or the bundle recorded snapshots whose
                // warning settings were incomplete. With an empty map, inventorySnapshots are
                // written as-is by the else branch.
                owner is OrderSyncEnvelope &&
                    name == "inventorySnapshots" &&
                    owner.incompleteInventoryWarnings.isNotEmpty() -> {
                    // Snapshots whose target key has no entry in the warnings map are returned
                    // untouched. The others are serialised with nulls kept, so the keys can then
                    // be removed selectively.
                    owner.inventorySnapshots.map { snapshot ->
                        val warnings = owner.incompleteInventoryWarnings[snapshot.snapshotTargetKey()]
                            ?: return@map snapshot
                        com.alibaba.fastjson.JSON.parseObject(
                            com.alibaba.fastjson.JSON.toJSONString(snapshot, SerializerFeature.WriteMapNullValue)
                        ).also {
                            // Deleting the key instead of writing null or a filled-in value keeps
                            // the field absent on the wire. A receiver then sees the same
                            // incomplete warning data that the sender originally received. For
                            // example, if percent was missing but enabled was true, only
                            // warningPercent disappears.
                            if (warnings.enabled == null) {
                                it.remove("warningEnabled")
                            }
                            if (warnings.percent == null) {
                                it.remove("warningPercent")
                            }
                        }
                    }
                }

                else -> value
            }
        }
        // WriteMapNullValue writes null properties as explicit nulls instead of dropping them. The
        // output therefore carries every field of every wire object. The inventory branch above is
        // the one place keys are deliberately removed.
        return JSON.toJSONString(
            envelope,
            filter,
            SerializerFeature.WriteMapNullValue
        )
    }

    /**
     * Decode the full order snapshot payload.
     */
    fun decode(content: String): OrderSyncEnvelope {
        // Missing string fields become "", missing arrays become empty lists, and missing booleans
        // read through getBooleanValue become false. The order object is the only section whose
        // absence throws, via parseOrder. Every array row must be an object or requireSyncObject
        // throws with the section name and index.
        val root = JSON.parseObject(content)
        // Keyed by snapshotTargetKey, a triple of type, target id and spec id. Entries are added
        // as inventory rows are parsed, so it is complete before the envelope is built and can
        // travel with it back into encode.
        val incompleteInventoryWarnings = linkedMapOf<Triple<String, Long, Long>, GoodsInventorySnapshotWarnings>()
        // Inventory snapshots are parsed before the envelope is constructed because each row may
        // add to incompleteInventoryWarnings. The row's warningEnabled and warningPercent are read
        // separately from the snapshot fields, so a missing key can be told apart from a present
        // value.
        val inventorySnapshots = root.syncArray("inventorySnapshots")
            ?.mapIndexed { rowIndex, it ->
                val row = requireSyncObject(it, "inventorySnapshots", rowIndex)
                val warnings = GoodsInventorySnapshotWarnings(
                    enabled = row.syncBoolean("warningEnabled"),
                    percent = row.syncInt("warningPercent")
                )
                // The parsed snapshot and the row's warning values go through applyTo with null as
                // the second argument. When the warnings report themselves incomplete, the row is
                // remembered under its target key and a warning with the envelope's commandId and
                // the raw row is logged. Decoding continues rather than failing.
                warnings.applyTo(parseInventorySnapshot(row), null).also { snapshot ->
                    if (warnings.isIncomplete) {
                        incompleteInventoryWarnings[snapshot.snapshotTargetKey()] = warnings
                        CoreLogger.w(
                            tag = "OrderSyncCodec",
                            message = "订单库存快照缺少预警配置，使用已保存配置 commandId=${root.getString("commandId")} row=$row"
                        )
                    }
                }
            }.orEmpty()
        // Fields are filled in declaration order of the wire format. processes and kdsStates go
        // through decodeAuxiliaryRows, and processPersistence goes through its own codec. These
        // three receive the envelope's commandId, while the other sections use requireSyncObject
        // with positional error messages.
        return OrderSyncEnvelope(
            taskType = root.getString("taskType").orEmpty(),
            sourceSn = root.getString("sourceSn").orEmpty(),
            sourceDisplayName = root.getString("sourceDisplayName").orEmpty(),
            sentAt = root.getString("sentAt").orEmpty(),
            masterDataVersion = root.syncLongValue("masterDataVersion"),
            commandId = root.getString("commandId").orEmpty(),
            leaderSn = root.getString("leaderSn").orEmpty(),
            leaderEpoch = root.syncLongValue("leaderEpoch"),
            leaderLeaseId = root.getString("leaderLeaseId").orEmpty(),
            order = parseOrder(root.syncObject("order")),
            details = root.syncArray("details")?.mapIndexed { rowIndex, it ->
                parseDetail(requireSyncObject(it, "details", rowIndex))
            }.orEmpty(),
            items = root.syncArray("items")?.mapIndexed { rowIndex, it ->
                parseItem(requireSyncObject(it, "items", rowIndex))
            }.orEmpty(),
            packageItems = root.syncArray("packageItems")?.mapIndexed { rowIndex, it ->
                parsePackageItem(requireSyncObject(it, "packageItems", rowIndex))
            }.orEmpty(),
            payments = root.syncArray("payments")?.mapIndexed { rowIndex, it ->
                parsePayment(requireSyncObject(it, "payments", rowIndex))
            }.orEmpty(),
            paymentTransactions = root.syncArray("paymentTransactions")?.mapIndexed { rowIndex, it ->
                parsePaymentTransaction(
                    requireSyncObject(it, "paymentTransactions", rowIndex)
                )
            }.orEmpty(),
            taxRecords = root.syncArray("taxRecords")?.mapIndexed { rowIndex, it ->
                parseTaxRecord(requireSyncObject(it, "taxRecords", rowIndex))
            }.orEmpty(),
            additionalRecords = root.syncArray("additionalRecords")?.mapIndexed { rowIndex, it ->
                parseAdditionalRecord(requireSyncObject(it, "additionalRecords", rowIndex))
            }.orEmpty(),
            processes = root.decodeAuxiliaryRows("processes", ::parseProcess),
            processPersistence = OrderProcessPersistenceSyncCodec.decode(
                value = root["processPersistence"],
                commandId = root.getString("commandId")
            ),
            kdsStates = root.decodeAuxiliaryRows("kdsStates") { KdsStateSnapshot.decodeState(it.toJSONString()) },
            mutationReceipts = root.syncArray("mutationReceipts")?.mapIndexed { rowIndex, it ->
                parseMutationReceipt(requireSyncObject(it, "mutationReceipts", rowIndex))
            }.orEmpty(),
            inventorySnapshots = inventorySnapshots,
            inventoryConsumptionJson = root.getString("inventoryConsumptionJson"),
            retainedVoid = root.getBooleanValue("retainedVoid"),
            closedDeskRecords = root.syncArray("closedDeskRecords")?.mapIndexed { rowIndex, it ->
                parseClosedDeskRecord(requireSyncObject(it, "closedDeskRecords", rowIndex))
            }.orEmpty(),
            heldOrder = root.syncObject("heldOrder")?.let {
                // The held order is rebuilt directly here instead of by a parse helper. A missing
                // id reads through syncLongValue, while deptId and itemCount stay nullable through
                // syncLong and syncInt.
                HoldOrderEntity(
                    id = it.syncLongValue("id"),
                    deptId = it.syncLong("deptId"),
                    orderType = it.getString("orderType"),
                    tableName = it.getString("tableName"),
                    waiterName = it.getString("waiterName"),
                    totalAmount = it.getBigDecimal("totalAmount"),
                    itemCount = it.syncInt("itemCount"),
                    remark = it.getString("remark"),
                    createTime = it.getString("createTime")
                )
            },
            orderFlowConfig = root.syncObject("orderFlowConfig")?.let {
                OrderFlowConfigEntity(
                    id = it.syncLongValue("id"),
                    orderType = it.getString("orderType"),
                    payModel = it.getString("payModel"),
                    autoSettle = it.syncBoolean("autoSettle"),
                    payTimeoutMin = it.syncInt("payTimeoutMin"),
                    createBy = it.getString("createBy"),
                    createTime = it.getString("createTime"),
                    autoReceiving = it.syncBoolean("autoReceiving"),
                    deptId = it.syncLong("deptId")
                )
            },
            incompleteInventoryWarnings = incompleteInventoryWarnings
        )
    }

    /**
     * Reads the named section from this root object and hands it, with the root's commandId, to
     * decodeOrderAuxiliarySection. That function decides how rows are validated and converted with
     * the supplied decode function.
     */
    private fun <T> JSONObject.decodeAuxiliaryRows(
        section: String,
        decode: (JSONObject) -> T
    ): List<T> = decodeOrderAuxiliarySection(
        value = this[section],
        section = section,
        commandId = getString("commandId"),
        decode = decode
    )

    /**
     * Normalises one array element to a JSONObject. Elements that are already JSONObject are
     * returned directly. Any other non-null value is re-serialised and parsed as an object, and a
     * failure is rethrown as IllegalArgumentException with the original cause attached.
     */
    private fun requireSyncObject(
        raw: Any?,
        section: String,
        rowIndex: Int
    ): JSONObject {
        return when (raw) {
            is JSONObject -> raw
            // A null row is rejected rather than skipped, so an array like [obj, null] fails with
            // index 1 instead of silently shrinking the section.
            null -> throw IllegalArgumentException("Order sync payload $section[$rowIndex] is null.")
            else -> kotlin.runCatching { com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(raw)) }
                .getOrElse { throw IllegalArgumentException("Order sync payload $section[$rowIndex] is not an object.", it) }
        }
    }

    /**
     * Build the order snapshot from local bundles.
     */
    fun buildEnvelope(
        bundle: OrderSyncBundle,
        sourceSn: String,
        sourceDisplayName: String,
        sentAt: String,
        masterDataVersion: Long = 0L,
        leaderFence: SyncLeaderFenceToken? = null
    ): OrderSyncEnvelope {
        val order = bundle.order
        val deskRecord = bundle.deskRecord
        // The two required keys fail with different exception types. A missing id is an
        // IllegalStateException and a missing shop id is an IllegalArgumentException, so callers
        // that catch one type do not catch the other.
        val orderId = order.id ?: throw IllegalStateException("Order id is required for sync.")
        val orderDeptId = order.deptId ?: throw IllegalArgumentException("Order shop id is required for sync.")
        // The completeness policy runs against the order's shop before anything is mapped. Only
        // its returned processes and processPersistence are used below. All other sections are
        // taken from the original bundle.
        val syncBundle = OrderSyncSnapshotCompletenessPolicy.requireComplete(bundle, orderDeptId)
        // Without a leader fence, the envelope carries an empty leader serial, epoch 0 and an
        // empty lease id. Those values are still part of the encoded content that the command id
        // is derived from.
        val leaderSn = leaderFence?.leaderSn.orEmpty()
        val leaderEpoch = leaderFence?.epoch ?: 0L
        val leaderLeaseId = leaderFence?.leaseId.orEmpty()
        // Order fields win over the desk record. The member, desk record id and desk id fall back
        // to the attached desk record only when the order leaves them null.
        val memberId = order.vipMemId ?: deskRecord?.memberId
        val deskRecordId = order.deskRecordId ?: deskRecord?.id
        val deskId = order.deskId ?: deskRecord?.deskId
        val diningType = order.diningType

        // The order and its desk record are flattened into one wire object. deskRecordStatus uses
        // the record's status and otherwise its runtime activity, and deskRecordDeleted becomes
        // false when there is no record. payType is recomputed from the bundle's payments with
        // aggregatePayTypes rather than copied from the order.
        val orderSnapshot = OrderSyncOrder(
            id = orderId,
            orderSn = order.orderSn,
            takeNo = order.takeNo,
            orderType = order.orderType,
            orderMethod = order.orderMethod,
            diningType = diningType,
            orderStatus = order.orderStatus,
            orderSource = order.orderSource,
            orderMode = order.orderMode,
            currencyPoint = order.currencyPoint,
            currencyCalculation = order.currencyCalculation,
            deptId = order.deptId,
            serviceStaffId = order.serviceStaffId,
            serviceStaffName = order.serviceStaffName,
            vipMemId = memberId,
            totalAmount = order.totalAmount,
            couponAmount = order.couponAmount,
            discountAmount = order.discountAmount,
            payAmount = order.payAmount,
            eraseAmount = order.eraseAmount,
            changeAmount = order.changeAmount,
            actualAmount = order.actualAmount,
            settleAmount = order.settleAmount,
            serviceFee = order.serviceFee,
            additionalFee = order.additionalFee,
            taxAmount = order.taxAmount,
            goodsIncome = order.goodsIncome,
            calculate = order.calculate,
            deskRecordId = deskRecordId,
            deskId = deskId,
            deskAreaId = order.deskAreaId,
            dinerNumber = deskRecord?.dinerNumber,
            deskRecordOrderId = deskRecord?.orderId,
            deskRecordStatus = deskRecord?.status ?: deskRecord?.isRuntimeActive(),
            deskRecordDeptId = deskRecord?.deptId,
            memberId = deskRecord?.memberId,
            memberText = deskRecord?.memberText,
            serviceStaffText = deskRecord?.serviceStaffText,
            openDeskRemarkText = deskRecord?.openDeskRemarkText,
            deskRecordCloseTime = deskRecord?.closeTime,
            deskOrderFlowStatus = deskRecord?.orderFlowStatus,
            deskFlowStatus = deskRecord?.deskFlowStatus,
            deskRecordOrderType = deskRecord?.orderType,
            deskRecordCreateBy = deskRecord?.createBy,
            deskRecordCreateTime = deskRecord?.createTime,
            deskRecordUpdateBy = deskRecord?.updateBy,
            deskRecordUpdateTime = deskRecord?.updateTime,
            deskRecordDeleted = deskRecord?.isDeleted ?: false,
            deskRecordDeletedAt = deskRecord?.deletedAt,
            remark = order.remark,
            phone = order.phone,
            discountType = order.discountType,
            discountValue = order.discountValue,
            discountDiffAmount = order.discountDiffAmount,
            serviceRate = order.serviceRate,
            taxNo = order.taxNo,
            additionalFeeItem = order.additionalFeeItem,
            handoverId = order.handoverId,
            billingDate = order.billingDate,
            deviceSn = order.deviceSn,
            receptionPay = order.receptionPay,
            payType = OrderPaymentSummaryPolicy.aggregatePayTypes(bundle.payments),
            reason = order.reason,
            mealEndTime = order.mealEndTime,
            settleTime = order.settleTime,
            revision = order.revision,
            createBy = order.createBy,
            createTime = order.createTime,
            updateBy = order.updateBy,
            updateTime = order.updateTime,
            autoSettle = order.autoSettle,
            settleUserId = order.settleUserId,
            settleSource = order.settleSource,
            locked = order.locked,
            reported = order.reported
        )

        // Every detail must already have an id. A missing orderId is filled with the parent order
        // id. approveStatus is normalised to the OrderApprovalStatus enum name, and an
        // unrecognised value aborts the whole build.
        val details = bundle.details.map { detail ->
            OrderSyncDetail(
                id = detail.id ?: throw IllegalStateException("Order detail id is required for sync."),
                orderId = detail.orderId ?: orderId,
                sourceSn = detail.sourceSn,
                source = detail.source,
                lotNum = detail.lotNum,
                lotTime = detail.lotTime,
                action = detail.action,
                remark = detail.remark,
                approveStatus = OrderApprovalStatus.fromValue(detail.approveStatus)?.name
                    ?: throw IllegalArgumentException(
                        "Order detail approval status is invalid: ${detail.approveStatus}"
                    ),
                auditName = detail.auditName,
                auditTime = detail.auditTime,
                deptId = detail.deptId,
                createBy = detail.createBy,
                updateBy = detail.updateBy,
                createTime = detail.createTime,
                updateTime = detail.updateTime
            )
        }

        // Items are copied field for field. Only the id is mandatory, and orderId falls back to
        // the parent order id. Nothing is defaulted here; null counts and flags stay null on the
        // wire.
        val items = bundle.items.map { item ->
            OrderSyncItem(
                id = item.id ?: throw IllegalStateException("Order item id is required for sync."),
                goodsId = item.goodsId,
                categoryId = item.categoryId,
                code = item.code,
                stallId = item.stallId,
                name = item.name,
                specName = item.specName,
                price = item.price,
                discountPrice = item.discountPrice,
                discountStatus = item.discountStatus,
                discountRate = item.discountRate,
                vipPrice = item.vipPrice,
                unitId = item.unitId,
                description = item.description,
                ingredientItems = item.ingredientItems,
                practiceItems = item.practiceItems,
                cover = item.cover,
                specId = item.specId,
                hasSpecification = item.hasSpecification,
                hasIngredient = item.hasIngredient,
                hasPractice = item.hasPractice,
                requiredPractice = item.requiredPractice,
                practiceMultiple = item.practiceMultiple,
                weightDishes = item.weightDishes,
                exclusive = item.exclusive,
                tempPriceChange = item.tempPriceChange,
                usedDiscount = item.usedDiscount,
                serveMeal = item.serveMeal,
                ingredientLimit = item.ingredientLimit,
                practiceAmount = item.practiceAmount,
                ingredientAmount = item.ingredientAmount,
                remark = item.remark,
                orderId = item.orderId ?: orderId,
                detailId = item.detailId,
                kdsProcess = item.kdsProcess,
                quantity = item.quantity,
                refundCount = item.refundCount,
                makeTime = item.makeTime,
                maxCount = item.maxCount,
                dateRange = item.dateRange,
                weekRange = item.weekRange,
                timeRange = item.timeRange,
                minCount = item.minCount,
                incrementCount = item.incrementCount,
                categoryName = item.categoryName,
                unitName = item.unitName,
                mealEndTime = item.mealEndTime,
                mealedCount = item.mealedCount,
                rushStatus = item.rushStatus,
                rushTime = item.rushTime,
                deptId = item.deptId,
                createBy = item.createBy,
                updateBy = item.updateBy,
                createTime = item.createTime,
                updateTime = item.updateTime
            )
        }

        // Same pattern as items: a missing id throws and a missing orderId takes the parent order
        // id. Quantities are copied unchanged.
        val packageItems = bundle.packageItems.map { item ->
            OrderSyncPackageItem(
                id = item.id ?: throw IllegalStateException("Order package item id is required for sync."),
                detailId = item.detailId,
                packageId = item.packageId,
                code = item.code,
                name = item.name,
                status = item.status,
                price = item.price,
                categoryId = item.categoryId,
                remark = item.remark,
                orderId = item.orderId ?: orderId,
                categoryName = item.categoryName,
                serveMeal = item.serveMeal,
                cover = item.cover,
                mealEndTime = item.mealEndTime,
                quantity = item.quantity,
                mealedCount = item.mealedCount,
                refundCount = item.refundCount,
                deptId = item.deptId,
                items = item.items,
                createBy = item.createBy,
                updateBy = item.updateBy,
                createTime = item.createTime,
                updateTime = item.updateTime,
                kdsProcess = item.kdsProcess
            )
        }

        // payStatus is round-tripped through PayStatus.fromValue, so a status the enum does not
        // recognise is written as null instead of the raw value. payType is then summarised from
        // these same bundle payments for the order snapshot above.
        val payments = bundle.payments.map { payment ->
            OrderSyncPayment(
                id = payment.id ?: throw IllegalStateException("Order payment id is required for sync."),
                orderId = payment.orderId ?: orderId,
                payNo = payment.payNo,
                payStatus = PayStatus.fromValue(payment.payStatus)?.value,
                totalAmount = payment.totalAmount,
                payType = payment.payType,
                channelType = payment.channelType,
                qrCode = payment.qrCode,
                payTime = payment.payTime,
                expireTime = payment.expireTime,
                remark = payment.remark,
                deptId = payment.deptId,
                createBy = payment.createBy,
                createTime = payment.createTime,
                updateBy = payment.updateBy,
                updateTime = payment.updateTime,
                payTypeName = payment.payTypeName,
                paySource = payment.paySource,
                vipMemId = payment.vipMemId,
                source = payment.source,
                feeRate = payment.feeRate,
                feeAmount = payment.feeAmount,
                routingType = payment.routingType,
                targetId = payment.targetId,
                handoverId = payment.handoverId,
                collectionStaffId = payment.collectionStaffId,
                collectionStaffName = payment.collectionStaffName,
                collectionSourceSn = payment.collectionSourceSn,
                refundStaffId = payment.refundStaffId,
                refundStaffName = payment.refundStaffName,
                refundSourceSn = payment.refundSourceSn,
                confirmedChangeAmount = payment.confirmedChangeAmount,
                confirmedChangeTime = payment.confirmedChangeTime,
                refundedAmount = payment.refundedAmount
            )
        }

        // Transactions carry no order id. They must instead name their parent payment, and a
        // missing paymentId throws just like a missing id. toBundle does not check that this
        // parent exists among the payments.
        val paymentTransactions = bundle.paymentTransactions.map { transaction ->
            OrderSyncPaymentTransaction(
                id = transaction.id
                    ?: throw IllegalStateException("Order payment transaction id is required for sync."),
                paymentId = transaction.paymentId
                    ?: throw IllegalStateException("Order payment transaction parent id is required for sync."),
                transactionId = transaction.transactionId,
                channel = transaction.channel,
                transactionState = transaction.transactionState,
                payStatus = transaction.payStatus,
                codeUrl = transaction.codeUrl,
                payAppName = transaction.payAppName,
                callbackMsg = transaction.callbackMsg,
                actualFee = transaction.actualFee,
                totalFee = transaction.totalFee,
                subMchId = transaction.subMchId,
                createTime = transaction.createTime,
                updateTime = transaction.updateTime,
                deptId = transaction.deptId
            )
        }

        // Tax and additional records share one shape: the id is required and orderId falls back to
        // the parent order id.
        val taxRecords = bundle.taxRecords.map { record ->
            OrderSyncTaxRecord(
                id = record.id ?: throw IllegalStateException("Order tax record id is required for sync."),
                status = record.status,
                orderId = record.orderId ?: orderId,
                taxId = record.taxId,
                taxName = record.taxName,
                taxAmount = record.taxAmount,
                deptId = record.deptId,
                createBy = record.createBy,
                createTime = record.createTime
            )
        }

        val additionalRecords = bundle.additionalRecords.map { record ->
            OrderSyncAdditionalRecord(
                id = record.id ?: throw IllegalStateException("Order additional record id is required for sync."),
                status = record.status,
                orderId = record.orderId ?: orderId,
                additionalId = record.additionalId,
                additionalName = record.additionalName,
                additionalAmount = record.additionalAmount,
                deptId = record.deptId,
                createBy = record.createBy,
                createTime = record.createTime
            )
        }

        // Process rows come from the completeness-checked bundle, not the raw one. Their ids and
        // order ids are copied without fallbacks.
        val processes = syncBundle.processes.map { process ->
            OrderSyncProcess(
                id = process.id,
                orderId = process.orderId,
                recordId = process.recordId,
                orderSn = process.orderSn,
                goodsId = process.goodsId,
                goodsSnapshotId = process.goodsSnapshotId,
                operationQuantity = process.operationQuantity,
                processType = process.processType,
                operationSource = process.operationSource,
                createBy = process.createBy,
                createTime = process.createTime,
                description = process.description,
                deptId = process.deptId,
                operatorId = process.operatorId,
                operatorName = process.operatorName,
                authorizerId = process.authorizerId,
                authorizerName = process.authorizerName,
                authorizationTime = process.authorizationTime,
                orderAmount = process.orderAmount,
                impactAmount = process.impactAmount,
                beforeAmount = process.beforeAmount,
                afterAmount = process.afterAmount,
                reasonId = process.reasonId,
                reasonType = process.reasonType,
                reasonText = process.reasonText,
                reasonRemark = process.reasonRemark,
                orderType = process.orderType,
                settleTime = process.settleTime,
                businessDate = process.businessDate,
                sourceDeskName = process.sourceDeskName,
                targetDeskName = process.targetDeskName
            )
        }

        // commandId is deliberately left empty here. The id must be computed from the finished
        // envelope, and it cannot be part of its own input.
        val deliveryEnvelope = OrderSyncEnvelope(
            taskType = TASK_TYPE_ORDER_SYNC,
            sourceSn = sourceSn,
            sourceDisplayName = sourceDisplayName,
            sentAt = sentAt,
            masterDataVersion = masterDataVersion,
            commandId = "",
            leaderSn = leaderSn,
            leaderEpoch = leaderEpoch,
            leaderLeaseId = leaderLeaseId,
            order = orderSnapshot,
            items = items,
            packageItems = packageItems,
            details = details,
            payments = payments,
            paymentTransactions = paymentTransactions,
            taxRecords = taxRecords,
            additionalRecords = additionalRecords,
            processes = processes,
            processPersistence = syncBundle.processPersistence,
            retainedVoid = bundle.retainedVoid,
            mutationReceipts = bundle.mutationReceipts,
            kdsStates = bundle.kdsStates,
            inventorySnapshots = bundle.inventorySnapshots,
            inventoryConsumptionJson = bundle.inventoryConsumptionJson,
            orderFlowConfig = bundle.orderFlowConfig,
            heldOrder = bundle.heldOrder,
            closedDeskRecords = bundle.closedDeskRecords,
            incompleteInventoryWarnings = bundle.incompleteInventoryWarnings
        )
        // Encodes the envelope with the empty commandId, derives the id from that JSON, and
        // returns a copy carrying it. Changing any encoded field, including sentAt or the leader
        // fence, therefore yields a different command id.
        return deliveryEnvelope.copy(commandId = stableCommandId(deliveryEnvelope))
    }

    /**
     * Public so other callers can derive the same id from an envelope. The result depends only on
     * what encode produces for it.
     */
    fun stableCommandId(envelope: OrderSyncEnvelope): String {
        return OrderSnapshotCommandIdentity.fromJson(encode(envelope))
    }

    /**
     * Called on the receiving side with the exact text that was decoded. It returns the id
     * re-derived from that text and throws IllegalArgumentException when the envelope's own
     * commandId does not match.
     */
    fun requireCommandId(content: String, envelope: OrderSyncEnvelope): String {
        // The expected id is derived from the received JSON text, not from a re-encoding of the
        // parsed envelope. It therefore reflects the bytes the sender actually produced.
        val expected = OrderSnapshotCommandIdentity.fromJson(content)
        val actual = envelope.commandId
        // Prefix and length are checked first, so a malformed id fails before any content
        // comparison. The final comparison uses MessageDigest.isEqual on the UTF-8 bytes, which
        // compares the whole arrays instead of returning at the first differing byte.
        val matches = actual.startsWith(ORDER_COMMAND_ID_PREFIX) &&
            actual.length == ORDER_COMMAND_ID_LENGTH &&
            MessageDigest.isEqual(
                actual.toByteArray(Charsets.UTF_8),
                expected.toByteArray(Charsets.UTF_8)
            )
        require(matches) { "Order sync payload commandId does not match its business snapshot" }
        return expected
    }

    /**
     * Rebuild local bundle from order sync payload.
     */
    fun toBundle(envelope: OrderSyncEnvelope): OrderSyncBundle {
        // Rebuilds local entities only after a series of require checks. Any
        // IllegalArgumentException means nothing was produced.
        val order = envelope.order
        // The receiving device's current shop is the reference for every scope check below. An
        // order from another shop is rejected even if the rest of the snapshot is consistent.
        val currentShopId = ShopDataScope.requireCurrentShopId()
        val orderShopId = order.deptId
            ?: throw IllegalArgumentException("Order sync payload is missing shop id")
        require(orderShopId == currentShopId) {
            "Order sync shop mismatch: current=$currentShopId, order=$orderShopId"
        }
        // Collects deptId from the seven child sections. Processes, KDS states, receipts and
        // inventory rows are not included here; inventory rows are checked separately below.
        val childShopIds = buildList {
            addAll(envelope.details.map { it.deptId })
            addAll(envelope.items.map { it.deptId })
            addAll(envelope.packageItems.map { it.deptId })
            addAll(envelope.payments.map { it.deptId })
            addAll(envelope.paymentTransactions.map { it.deptId })
            addAll(envelope.taxRecords.map { it.deptId })
            addAll(envelope.additionalRecords.map { it.deptId })
        }
        // A null deptId on any child never equals the current shop, so a child missing its shop id
        // fails the same way as one from a different shop. For example, one payment with deptId
        // null rejects the snapshot.
        require(childShopIds.all { it == currentShopId }) {
            "Order sync child shop mismatch: current=$currentShopId, children=${childShopIds.distinct()}"
        }
        // A receipt's identity is the pair of its source serial and its command id.
        val mutationIdentities = envelope.mutationReceipts.map {
            it.sourceSn to it.result.commandId
        }
        // Every receipt must name this order's id, and no identity pair may repeat. Comparing the
        // list size with its hash-set size catches a duplicate: two receipts with the same pair
        // give sizes 2 and 1.
        require(
            envelope.mutationReceipts.all { it.result.orderId == order.id } &&
                mutationIdentities.size == mutationIdentities.toHashSet().size
        ) {
            "Order mutation receipts do not belong to this order or contain duplicate identities"
        }
        // Ids of the payments carried in this snapshot. A payment-commit receipt is only accepted
        // if it points at one of them.
        val paymentIds = envelope.payments.mapTo(HashSet()) { it.id }
        // PAYMENT_COMMIT receipts must carry a payment id present in this snapshot. Every other
        // receipt type must carry no payment id at all, so a payment id on a non-payment receipt
        // is rejected.
        require(
            envelope.mutationReceipts.all { receipt ->
                when (receipt.type) {
                    OrderMutationType.PAYMENT_COMMIT -> {
                        val paymentId = receipt.result.paymentId
                        paymentId != null && paymentId in paymentIds
                    }

                    else -> receipt.result.paymentId == null
                }
            }
        ) {
            "Order mutation receipt payment identity is missing or does not belong to this snapshot"
        }
        // Each inventory snapshot must belong to the current shop, have a non-blank target type
        // and a positive target id, and have a version above zero; a null version counts as 0 and
        // fails. No two rows may share the same type, target and spec. Two rows for the same
        // target and spec fail even if their counts differ.
        require(
            envelope.inventorySnapshots.all {
                it.deptId == currentShopId &&
                    it.targetType.isNotBlank() &&
                    it.targetId > 0L &&
                    (it.version ?: 0) > 0
            } &&
                envelope.inventorySnapshots.size ==
                envelope.inventorySnapshots.map { Triple(it.targetType, it.targetId, it.specId) }.toHashSet().size
        ) {
            "Order causal inventory snapshot is invalid or contains duplicate targets"
        }
        // Missing orderMethod and diningType are derived from the order type when it is
        // recognised. vipMemId falls back to the desk-record member id. Coupon, discount, erase
        // and change amounts default to zero, and deptId is set to the already-verified shop id.
        val orderInfo = OrderInfoEntity(
            id = order.id,
            orderSn = order.orderSn,
            takeNo = order.takeNo,
            orderType = order.orderType,
            orderMethod = order.orderMethod ?: OrderType.fromValue(order.orderType)?.toOrderMethod()?.apiValue,
            diningType = order.diningType ?: OrderType.fromValue(order.orderType)?.toDiningType()?.apiValue,
            orderStatus = order.orderStatus,
            orderSource = order.orderSource,
            vipMemId = order.vipMemId ?: order.memberId,
            phone = order.phone,
            totalAmount = order.totalAmount,
            couponAmount = order.couponAmount ?: BigDecimal.ZERO,
            discountAmount = order.discountAmount ?: BigDecimal.ZERO,
            payAmount = order.payAmount,
            eraseAmount = order.eraseAmount ?: BigDecimal.ZERO,
            changeAmount = order.changeAmount ?: BigDecimal.ZERO,
            actualAmount = order.actualAmount,
            discountType = order.discountType,
            discountValue = order.discountValue,
            discountDiffAmount = order.discountDiffAmount,
            serviceRate = order.serviceRate,
            serviceFee = order.serviceFee,
            mealEndTime = order.mealEndTime,
            remark = order.remark,
            payType = order.payType,
            deskRecordId = order.deskRecordId,
            deskId = order.deskId,
            deskAreaId = order.deskAreaId,
            taxNo = order.taxNo,
            serviceStaffId = order.serviceStaffId,
            serviceStaffName = order.serviceStaffName,
            additionalFeeItem = order.additionalFeeItem,
            reason = order.reason,
            settleAmount = order.settleAmount,
            settleTime = order.settleTime,
            deptId = orderShopId,
            revision = order.revision,
            createBy = order.createBy,
            createTime = order.createTime,
            updateBy = order.updateBy,
            updateTime = order.updateTime,
            orderMode = order.orderMode,
            additionalFee = order.additionalFee,
            taxAmount = order.taxAmount,
            goodsIncome = order.goodsIncome,
            calculate = order.calculate,
            currencyPoint = order.currencyPoint,
            currencyCalculation = order.currencyCalculation,
            receptionPay = order.receptionPay,
            billingDate = order.billingDate,
            handoverId = order.handoverId,
            reported = order.reported,
            deviceSn = order.deviceSn,
            autoSettle = order.autoSettle,
            settleUserId = order.settleUserId,
            settleSource = order.settleSource,
            locked = order.locked
        )

        // Produces null when the order carries no desk record id, so orders without a desk still
        // convert.
        val deskRecord = toDeskRecordEntity(order)

        // A null auditName becomes an empty string. approveStatus is stored as the enum name that
        // decode normalised it to.
        val details = envelope.details.map { detail ->
            OrderInfoDetailEntity(
                id = detail.id,
                orderId = detail.orderId,
                source = detail.source,
                lotNum = detail.lotNum,
                lotTime = detail.lotTime,
                action = detail.action,
                remark = detail.remark,
                approveStatus = detail.approveStatus,
                auditName = detail.auditName ?: "",
                auditTime = detail.auditTime,
                deptId = detail.deptId,
                createBy = detail.createBy,
                createTime = detail.createTime,
                updateBy = detail.updateBy,
                updateTime = detail.updateTime,
                sourceSn = detail.sourceSn
            )
        }

        // Items get fallbacks: code from goodsId, usedDiscount from discountStatus, and zero for
        // null mealedCount and refundCount. detailId falls back to the order id, so an item with
        // no detail is linked to the order id in that column.
        val items = envelope.items.map { item ->
            OrderGoodsItemEntity(
                id = item.id,
                goodsId = item.goodsId,
                name = item.name,
                categoryId = item.categoryId,
                code = item.code ?: item.goodsId?.toString(),
                price = item.price,
                discountPrice = item.discountPrice,
                vipPrice = item.vipPrice,
                discountStatus = item.discountStatus,
                discountRate = item.discountRate,
                unitId = item.unitId,
                stallId = item.stallId,
                hasSpecification = item.hasSpecification,
                hasIngredient = item.hasIngredient,
                ingredientLimit = item.ingredientLimit,
                hasPractice = item.hasPractice,
                requiredPractice = item.requiredPractice,
                practiceMultiple = item.practiceMultiple,
                weightDishes = item.weightDishes,
                exclusive = item.exclusive,
                ingredientItems = item.ingredientItems,
                practiceItems = item.practiceItems,
                remark = item.remark,
                makeTime = item.makeTime,
                maxCount = item.maxCount,
                dateRange = item.dateRange,
                weekRange = item.weekRange,
                timeRange = item.timeRange,
                tempPriceChange = item.tempPriceChange,
                usedDiscount = item.usedDiscount ?: item.discountStatus,
                minCount = item.minCount,
                incrementCount = item.incrementCount,
                description = item.description,
                orderId = item.orderId,
                categoryName = item.categoryName,
                unitName = item.unitName,
                serveMeal = item.serveMeal,
                kdsProcess = item.kdsProcess,
                mealEndTime = item.mealEndTime,
                quantity = item.quantity,
                mealedCount = item.mealedCount ?: BigDecimal.ZERO,
                refundCount = item.refundCount ?: BigDecimal.ZERO,
                deptId = item.deptId,
                createBy = item.createBy,
                createTime = item.createTime,
                updateBy = item.updateBy,
                updateTime = item.updateTime,
                cover = item.cover,
                specId = item.specId,
                practiceAmount = item.practiceAmount,
                ingredientAmount = item.ingredientAmount,
                rushStatus = item.rushStatus,
                rushTime = item.rushTime,
                specName = item.specName,
                detailId = item.detailId ?: item.orderId
            )
        }

        // Package items mirror the item fallbacks. detailId falls back to orderId, code falls back
        // to packageId, and mealed and refund counts default to integer 0.
        val packageItems = envelope.packageItems.map { item ->
            OrderPackageItemEntity(
                id = item.id,
                packageId = item.packageId,
                detailId = item.detailId ?: item.orderId,
                name = item.name,
                code = item.code ?: item.packageId?.toString(),
                status = item.status,
                price = item.price,
                categoryId = item.categoryId,
                remark = item.remark,
                orderId = item.orderId,
                categoryName = item.categoryName,
                serveMeal = item.serveMeal,
                cover = item.cover,
                mealEndTime = item.mealEndTime,
                quantity = item.quantity,
                mealedCount = item.mealedCount ?: 0,
                refundCount = item.refundCount ?: 0,
                deptId = item.deptId,
                items = item.items,
                createBy = item.createBy,
                updateBy = item.updateBy,
                createTime = item.createTime,
                updateTime = item.updateTime,
                kdsProcess = item.kdsProcess
            )
        }

        // payStatus goes through PayStatus.fromValue again, so an unknown status stays null in the
        // entity.
        val payments = envelope.payments.map { payment ->
            OrderPaymentEntity(
                id = payment.id,
                orderId = payment.orderId,
                payNo = payment.payNo,
                payStatus = PayStatus.fromValue(payment.payStatus)?.value,
                totalAmount = payment.totalAmount,
                payType = payment.payType,
                channelType = payment.channelType,
                qrCode = payment.qrCode,
                payTime = payment.payTime,
                expireTime = payment.expireTime,
                remark = payment.remark,
                deptId = payment.deptId,
                createBy = payment.createBy,
                createTime = payment.createTime,
                updateBy = payment.updateBy,
                updateTime = payment.updateTime,
                payTypeName = payment.payTypeName,
                paySource = payment.paySource,
                vipMemId = payment.vipMemId,
                source = payment.source,
                feeRate = payment.feeRate,
                feeAmount = payment.feeAmount,
                routingType = payment.routingType,
                targetId = payment.targetId,
                handoverId = payment.handoverId,
                collectionStaffId = payment.collectionStaffId,
                collectionStaffName = payment.collectionStaffName,
                collectionSourceSn = payment.collectionSourceSn,
                refundStaffId = payment.refundStaffId,
                refundStaffName = payment.refundStaffName,
                refundSourceSn = payment.refundSourceSn,
                confirmedChangeAmount = payment.confirmedChangeAmount,
                confirmedChangeTime = payment.confirmedChangeTime,
                refundedAmount = payment.refundedAmount
            )
        }

        // Tax and additional records are copied without defaults. Their status keeps the
        // nullability they were decoded with.
        val taxRecords = envelope.taxRecords.map { record ->
            OrderTaxRecordEntity(
                id = record.id,
                status = record.status,
                orderId = record.orderId,
                taxId = record.taxId,
                taxName = record.taxName,
                taxAmount = record.taxAmount,
                deptId = record.deptId,
                createBy = record.createBy,
                createTime = record.createTime
            )
        }

        // Transactions are copied without defaults. The paymentId parsed by syncLongValue is
        // passed through unchanged.
        val paymentTransactions = envelope.paymentTransactions.map { transaction ->
            OrderPaymentTransactionEntity(
                id = transaction.id,
                paymentId = transaction.paymentId,
                transactionId = transaction.transactionId,
                channel = transaction.channel,
                transactionState = transaction.transactionState,
                payStatus = transaction.payStatus,
                actualFee = transaction.actualFee,
                totalFee = transaction.totalFee,
                codeUrl = transaction.codeUrl,
                payAppName = transaction.payAppName,
                callbackMsg = transaction.callbackMsg,
                subMchId = transaction.subMchId,
                createTime = transaction.createTime,
                updateTime = transaction.updateTime,
                deptId = transaction.deptId
            )
        }

        val additionalRecords = envelope.additionalRecords.map { record ->
            OrderAdditionalRecordEntity(
                id = record.id,
                status = record.status,
                orderId = record.orderId,
                additionalId = record.additionalId,
                additionalName = record.additionalName,
                additionalAmount = record.additionalAmount,
                deptId = record.deptId,
                createBy = record.createBy,
                createTime = record.createTime
            )
        }

        // Process rows are copied field for field. Unlike the child sections, their deptId was not
        // part of the shop check above.
        val processes = envelope.processes.map { process ->
            OrderProcessEntity(
                id = process.id,
                orderId = process.orderId,
                recordId = process.recordId,
                orderSn = process.orderSn,
                goodsId = process.goodsId,
                goodsSnapshotId = process.goodsSnapshotId,
                operationQuantity = process.operationQuantity,
                processType = process.processType,
                operationSource = process.operationSource,
                createBy = process.createBy,
                createTime = process.createTime,
                description = process.description,
                deptId = process.deptId,
                operatorId = process.operatorId,
                operatorName = process.operatorName,
                authorizerId = process.authorizerId,
                authorizerName = process.authorizerName,
                authorizationTime = process.authorizationTime,
                orderAmount = process.orderAmount,
                impactAmount = process.impactAmount,
                beforeAmount = process.beforeAmount,
                afterAmount = process.afterAmount,
                reasonId = process.reasonId,
                reasonType = process.reasonType,
                reasonText = process.reasonText,
                reasonRemark = process.reasonRemark,
                orderType = process.orderType,
                settleTime = process.settleTime,
                businessDate = process.businessDate,
                sourceDeskName = process.sourceDeskName,
                targetDeskName = process.targetDeskName
            )
        }

        // payType from the wire is discarded and recomputed from the rebuilt payments, the same
        // way buildEnvelope derives it on the sending side.
        val normalizedOrderInfo = orderInfo.copy(
            payType = OrderPaymentSummaryPolicy.aggregatePayTypes(payments)
        )
        // The completeness policy runs again on the rebuilt bundle against the current shop. Its
        // result is what toBundle returns, so both building and applying a snapshot pass through
        // the same gate.
        return OrderSyncSnapshotCompletenessPolicy.requireComplete(
            OrderSyncBundle(
                order = normalizedOrderInfo,
                deskRecord = deskRecord,
                details = details,
                items = items,
                packageItems = packageItems,
                payments = payments,
                paymentTransactions = paymentTransactions,
                taxRecords = taxRecords,
                additionalRecords = additionalRecords,
                processes = processes,
                processPersistence = envelope.processPersistence,
                retainedVoid = envelope.retainedVoid,
                mutationReceipts = envelope.mutationReceipts,
                kdsStates = envelope.kdsStates,
                inventorySnapshots = envelope.inventorySnapshots,
                inventoryConsumptionJson = envelope.inventoryConsumptionJson,
                orderFlowConfig = envelope.orderFlowConfig,
                heldOrder = envelope.heldOrder,
                closedDeskRecords = envelope.closedDeskRecords,
                incompleteInventoryWarnings = envelope.incompleteInventoryWarnings
            ),
            currentShopId
        )
    }

    /**
     * Maps a closed desk record row directly to an entity. status is read with getBoolean instead
     * of the sync helpers, and all id fields stay nullable.
     */
    private fun parseClosedDeskRecord(row: JSONObject): DeskRecordEntity = DeskRecordEntity(
        id = row.syncLong("id"),
        deskId = row.syncLong("deskId"),
        dinerNumber = row.syncInt("dinerNumber"),
        orderId = row.syncLong("orderId"),
        memberId = row.syncLong("memberId"),
        memberText = row.getString("memberText"),
        serviceStaffText = row.getString("serviceStaffText"),
        openDeskRemarkText = row.getString("openDeskRemarkText"),
        closeTime = row.getString("closeTime"),
        status = row.getBoolean("status"),
        deptId = row.syncLong("deptId"),
        orderFlowStatus = row.getString("orderFlowStatus"),
        deskFlowStatus = row.getString("deskFlowStatus"),
        orderType = row.getString("orderType"),
        createBy = row.getString("createBy"),
        createTime = row.getString("createTime"),
        updateBy = row.getString("updateBy"),
        updateTime = row.getString("updateTime")
    )

    /**
     * Accepts two layouts: result fields nested under a "result" object, or placed directly on the
     * row. The nested object wins whenever it is present, for every field.
     */
    private fun parseMutationReceipt(row: JSONObject): OrderMutationReceiptRecord {
        val result = row.syncObject("result")
        // The command id is taken from the nested result first and then from the row. A receipt
        // with neither cannot be identified and throws.
        val commandId = result?.getString("commandId") ?: row.getString("commandId")
            ?: throw IllegalStateException("Order mutation receipt is missing commandId")
        // type goes through OrderMutationType.valueOf, so a type name the enum does not declare
        // throws. Missing sourceSn and requestFingerprint become "". Each affectedOrderIds element
        // is read as a Number and converted to Long, and a missing array gives an empty list.
        return OrderMutationReceiptRecord(
            sourceSn = row.getString("sourceSn").orEmpty(),
            requestFingerprint = row.getString("requestFingerprint").orEmpty(),
            type = OrderMutationType.valueOf(row.getString("type")),
            result = OrderMutationCommitResult(
                commandId = commandId,
                orderId = (result ?: row).syncLongValue("orderId"),
                orderRevision = (result ?: row).syncIntValue("orderRevision"),
                detailId = (result ?: row).syncLong("detailId"),
                paymentId = (result ?: row).syncLong("paymentId"),
                pendingApproval = (result ?: row).getBooleanValue("pendingApproval"),
                affectedOrderIds = (result ?: row).getJSONArray("affectedOrderIds")
                    ?.map { (it as Number).toLong() }.orEmpty()
            )
        )
    }

    /**
     * A missing targetType becomes "", which toBundle later rejects as blank. version stays
     * nullable so that check can treat null as 0.
     */
    private fun parseInventorySnapshot(row: JSONObject): GoodsInventoryEntity = GoodsInventoryEntity(
        deptId = row.syncLongValue("deptId"),
        targetType = row.getString("targetType").orEmpty(),
        targetId = row.syncLongValue("targetId"),
        specId = row.syncLongValue("specId"),
        isSpec = row.syncBooleanValue("isSpec"),
        goodsName = row.getString("goodsName"),
        specName = row.getString("specName"),
        count = row.getBigDecimal("count"),
        version = row.syncInt("version"),
        deductCount = row.getBigDecimal("deductCount"),
        remainToday = row.getBigDecimal("remainToday"),
        inventoryMode = row.getString("inventoryMode"),
        dailyLimit = row.getBigDecimal("dailyLimit")
    )

    /**
     * Rebuilds the desk record from the desk fields flattened into the order by buildEnvelope.
     * Desk-specific values are used first; the order's status, type and times fill gaps.
     */
    private fun toDeskRecordEntity(order: OrderSyncOrder): DeskRecordEntity? {
        // Without a desk record id there is no record to rebuild, and the caller stores null.
        val deskRecordId = order.deskRecordId ?: return null
        val orderShopId = order.deptId
            ?: throw IllegalArgumentException("Order sync desk record is missing shop id")
        // Fallbacks: the shop from the order, flow status from the order status, type from the
        // order type, and create and update times from the order's. deletedAt defaults to 0 when
        // absent.
        return DeskRecordEntity(
            id = deskRecordId,
            deskId = order.deskId,
            dinerNumber = order.dinerNumber,
            orderId = order.deskRecordOrderId,
            memberId = order.memberId,
            memberText = order.memberText,
            serviceStaffText = order.serviceStaffText,
            openDeskRemarkText = order.openDeskRemarkText,
            closeTime = order.deskRecordCloseTime,
            status = order.deskRecordStatus,
            deptId = order.deskRecordDeptId ?: orderShopId,
            orderFlowStatus = order.deskOrderFlowStatus ?: order.orderStatus,
            deskFlowStatus = order.deskFlowStatus,
            orderType = order.deskRecordOrderType ?: order.orderType,
            createBy = order.deskRecordCreateBy,
            createTime = order.deskRecordCreateTime ?: order.createTime,
            updateBy = order.deskRecordUpdateBy,
            updateTime = order.deskRecordUpdateTime ?: order.updateTime,
            isDeleted = order.deskRecordDeleted,
            deletedAt = order.deskRecordDeletedAt ?: 0L
        )
    }

    /**
     * Only the order fields that decide type and currency are validated here. Everything else is
     * copied with the nullable sync and getString readers.
     */
    private fun parseOrder(order: JSONObject?): OrderSyncOrder {
        if (order == null) {
            throw IllegalArgumentException("Order sync payload missing order object.")
        }
        // orderType must map to a known OrderType. The stored value is that type's apiValue, not
        // the raw string, so an accepted alias is rewritten in canonical form.
        val orderTypeKey = order.getString("orderType")
        val orderType = OrderType.fromValue(orderTypeKey)
            ?: throw IllegalArgumentException(
                "Order sync payload contains invalid order type: ${orderTypeKey.orEmpty()}"
            )
        // currencyPoint is required and must lie between 0 and 3 inclusive. For example, 2 passes,
        // while 4 or a missing key throws.
        val currencyPoint = order.syncInt("currencyPoint")
            ?: throw IllegalArgumentException("Order sync payload missing currencyPoint")
        if (currencyPoint !in 0..3) {
            throw IllegalArgumentException("Order sync currencyPoint out of range: $currencyPoint")
        }
        // The wire value must equal the value of one ShopCurrencyCalculation entry, and that
        // entry's value is stored. A missing or unmatched string throws.
        val currencyCalculation = order.getString("currencyCalculation")
            ?.let { wireValue -> ShopCurrencyCalculation.entries.firstOrNull { it.value == wireValue } }
            ?: throw IllegalArgumentException("Order sync payload contains invalid currencyCalculation")
        // deskRecordDeleted reads as false when absent because getBooleanValue is used. reported
        // is read with syncBooleanValue, while the other flags use the nullable syncBoolean.
        return OrderSyncOrder(
            id = order.syncLongValue("id"),
            orderSn = order.getString("orderSn"),
            takeNo = order.getString("takeNo"),
            orderType = orderType.apiValue,
            orderMethod = order.getString("orderMethod"),
            diningType = order.getString("diningType"),
            orderStatus = order.getString("orderStatus"),
            orderSource = order.getString("orderSource"),
            orderMode = order.getString("orderMode"),
            currencyPoint = currencyPoint,
            currencyCalculation = currencyCalculation.value,
            deptId = order.syncLong("deptId"),
            serviceStaffId = order.syncLong("serviceStaffId"),
            serviceStaffName = order.getString("serviceStaffName"),
            vipMemId = order.syncLong("vipMemId"),
            totalAmount = order.getBigDecimal("totalAmount"),
            couponAmount = order.getBigDecimal("couponAmount"),
            discountAmount = order.getBigDecimal("discountAmount"),
            payAmount = order.getBigDecimal("payAmount"),
            eraseAmount = order.getBigDecimal("eraseAmount"),
            changeAmount = order.getBigDecimal("changeAmount"),
            actualAmount = order.getBigDecimal("actualAmount"),
            settleAmount = order.getBigDecimal("settleAmount"),
            serviceFee = order.getBigDecimal("serviceFee"),
            additionalFee = order.getBigDecimal("additionalFee"),
            taxAmount = order.getBigDecimal("taxAmount"),
            goodsIncome = order.getBigDecimal("goodsIncome"),
            calculate = order.syncBoolean("calculate"),
            deskRecordId = order.syncLong("deskRecordId"),
            deskId = order.syncLong("deskId"),
            deskAreaId = order.syncLong("deskAreaId"),
            dinerNumber = order.syncInt("dinerNumber"),
            deskRecordOrderId = order.syncLong("deskRecordOrderId"),
            deskRecordStatus = order.syncBoolean("deskRecordStatus"),
            deskRecordDeptId = order.syncLong("deskRecordDeptId"),
            memberId = order.syncLong("memberId"),
            memberText = order.getString("memberText"),
            serviceStaffText = order.getString("serviceStaffText"),
            openDeskRemarkText = order.getString("openDeskRemarkText"),
            deskRecordCloseTime = order.getString("deskRecordCloseTime"),
            deskOrderFlowStatus = order.getString("deskOrderFlowStatus"),
            deskFlowStatus = order.getString("deskFlowStatus"),
            deskRecordOrderType = order.getString("deskRecordOrderType"),
            deskRecordCreateBy = order.getString("deskRecordCreateBy"),
            deskRecordCreateTime = order.getString("deskRecordCreateTime"),
            deskRecordUpdateBy = order.getString("deskRecordUpdateBy"),
            deskRecordUpdateTime = order.getString("deskRecordUpdateTime"),
            deskRecordDeleted = order.getBooleanValue("deskRecordDeleted"),
            deskRecordDeletedAt = order.syncLong("deskRecordDeletedAt"),
            remark = order.getString("remark"),
            phone = order.getString("phone"),
            discountType = order.getString("discountType"),
            discountValue = order.getBigDecimal("discountValue"),
            discountDiffAmount = order.getBigDecimal("discountDiffAmount"),
            serviceRate = order.getBigDecimal("serviceRate"),
            taxNo = order.getString("taxNo"),
            additionalFeeItem = order.getString("additionalFeeItem"),
            handoverId = order.syncLong("handoverId"),
            billingDate = order.getString("billingDate"),
            deviceSn = order.getString("deviceSn"),
            receptionPay = order.syncBoolean("receptionPay"),
            payType = order.getString("payType"),
            reason = order.getString("reason"),
            mealEndTime = order.getString("mealEndTime"),
            settleTime = order.getString("settleTime"),
            revision = order.syncInt("revision"),
            createBy = order.getString("createBy"),
            createTime = order.getString("createTime"),
            updateBy = order.getString("updateBy"),
            updateTime = order.getString("updateTime"),
            autoSettle = order.syncBoolean("autoSettle"),
            settleUserId = order.syncLong("settleUserId"),
            settleSource = order.getString("settleSource"),
            locked = order.syncBoolean("locked"),
            reported = order.syncBooleanValue("reported")
        )
    }

    /**
     * approveStatus must resolve through OrderApprovalStatus.fromValue, and the enum name is
     * stored. An unknown or missing status rejects the whole payload.
     */
    private fun parseDetail(detail: JSONObject): OrderSyncDetail {
        val approveStatus = detail.getString("approveStatus")
        return OrderSyncDetail(
            id = detail.syncLongValue("id"),
            orderId = detail.syncLongValue("orderId"),
            sourceSn = detail.getString("sourceSn"),
            source = detail.getString("source"),
            lotNum = detail.syncInt("lotNum"),
            lotTime = detail.getString("lotTime"),
            action = detail.getString("action"),
            remark = detail.getString("remark"),
            approveStatus = OrderApprovalStatus.fromValue(approveStatus)?.name
                ?: throw IllegalArgumentException(
                    "Order detail approval status is invalid: $approveStatus"
                ),
            auditName = detail.getString("auditName"),
            auditTime = detail.getString("auditTime"),
            deptId = detail.syncLong("deptId"),
            createBy = detail.getString("createBy"),
            updateBy = detail.getString("updateBy"),
            createTime = detail.getString("createTime"),
            updateTime = detail.getString("updateTime")
        )
    }

    /**
     * All item fields are optional except id and orderId, which go through syncLongValue.
     * Quantities and prices are read as BigDecimal, and counts such as makeTime and maxCount as
     * Int.
     */
    private fun parseItem(item: JSONObject): OrderSyncItem {
        return OrderSyncItem(
            id = item.syncLongValue("id"),
            goodsId = item.syncLong("goodsId"),
            categoryId = item.syncLong("categoryId"),
            code = item.getString("code"),
            stallId = item.syncLong("stallId"),
            name = item.getString("name"),
            specName = item.getString("specName"),
            price = item.getBigDecimal("price"),
            discountPrice = item.getBigDecimal("discountPrice"),
            discountStatus = item.syncBoolean("discountStatus"),
            discountRate = item.syncInt("discountRate"),
            vipPrice = item.getBigDecimal("vipPrice"),
            unitId = item.syncLong("unitId"),
            description = item.getString("description"),
            ingredientItems = item.getString("ingredientItems"),
            practiceItems = item.getString("practiceItems"),
            cover = item.getString("cover"),
            specId = item.syncLong("specId"),
            hasSpecification = item.syncBoolean("hasSpecification"),
            hasIngredient = item.syncBoolean("hasIngredient"),
            hasPractice = item.syncBoolean("hasPractice"),
            requiredPractice = item.syncBoolean("requiredPractice"),
            practiceMultiple = item.syncBoolean("practiceMultiple"),
            weightDishes = item.syncBoolean("weightDishes"),
            exclusive = item.syncBoolean("exclusive"),
            tempPriceChange = item.syncBoolean("tempPriceChange"),
            usedDiscount = item.syncBoolean("usedDiscount"),
            serveMeal = item.syncBoolean("serveMeal"),
            ingredientLimit = item.syncBoolean("ingredientLimit"),
            practiceAmount = item.getBigDecimal("practiceAmount"),
            ingredientAmount = item.getBigDecimal("ingredientAmount"),
            remark = item.getString("remark"),
            orderId = item.syncLongValue("orderId"),
            detailId = item.syncLong("detailId"),
            kdsProcess = item.getString("kdsProcess"),
            quantity = item.getBigDecimal("quantity"),
            refundCount = item.getBigDecimal("refundCount"),
            makeTime = item.syncInt("makeTime"),
            maxCount = item.syncInt("maxCount"),
            dateRange = item.getString("dateRange"),
            weekRange = item.getString("weekRange"),
            timeRange = item.getString("timeRange"),
            minCount = item.syncInt("minCount"),
            incrementCount = item.syncInt("incrementCount"),
            categoryName = item.getString("categoryName"),
            unitName = item.getString("unitName"),
            mealEndTime = item.getString("mealEndTime"),
            mealedCount = item.getBigDecimal("mealedCount"),
            rushStatus = item.syncBoolean("rushStatus"),
            rushTime = item.getString("rushTime"),
            deptId = item.syncLong("deptId"),
            createBy = item.getString("createBy"),
            updateBy = item.getString("updateBy"),
            createTime = item.getString("createTime"),
            updateTime = item.getString("updateTime")
        )
    }

    /**
     * Unlike goods items, package quantities and counts are read as Int, which matches the integer
     * zero defaults applied in toBundle.
     */
    private fun parsePackageItem(item: JSONObject): OrderSyncPackageItem {
        return OrderSyncPackageItem(
            id = item.syncLongValue("id"),
            detailId = item.syncLong("detailId"),
            packageId = item.syncLong("packageId"),
            code = item.getString("code"),
            name = item.getString("name"),
            status = item.syncBoolean("status"),
            price = item.getBigDecimal("price"),
            categoryId = item.syncLong("categoryId"),
            remark = item.getString("remark"),
            orderId = item.syncLongValue("orderId"),
            categoryName = item.getString("categoryName"),
            serveMeal = item.syncBoolean("serveMeal"),
            cover = item.getString("cover"),
            mealEndTime = item.getString("mealEndTime"),
            quantity = item.syncInt("quantity"),
            mealedCount = item.syncInt("mealedCount"),
            refundCount = item.syncInt("refundCount"),
            deptId = item.syncLong("deptId"),
            items = item.getString("items"),
            createBy = item.getString("createBy"),
            updateBy = item.getString("updateBy"),
            createTime = item.getString("createTime"),
            updateTime = item.getString("updateTime"),
            kdsProcess = item.getString("kdsProcess")
        )
    }

    /**
     * An unknown payStatus decodes to null. A missing confirmedChangeAmount is set to zero at
     * decode time, so the wire object never holds null for it after decoding.
     */
    private fun parsePayment(payment: JSONObject): OrderSyncPayment {
        val payStatus = PayStatus.fromValue(payment.getString("payStatus"))
        return OrderSyncPayment(
            id = payment.syncLongValue("id"),
            orderId = payment.syncLong("orderId"),
            payNo = payment.getString("payNo"),
            payStatus = payStatus?.value,
            totalAmount = payment.getBigDecimal("totalAmount"),
            payType = payment.getString("payType"),
            channelType = payment.getString("channelType"),
            qrCode = payment.getString("qrCode"),
            payTime = payment.getString("payTime"),
            expireTime = payment.getString("expireTime"),
            remark = payment.getString("remark"),
            deptId = payment.syncLong("deptId"),
            createBy = payment.getString("createBy"),
            createTime = payment.getString("createTime"),
            updateBy = payment.getString("updateBy"),
            updateTime = payment.getString("updateTime"),
            payTypeName = payment.getString("payTypeName"),
            paySource = payment.getString("paySource"),
            vipMemId = payment.syncLong("vipMemId"),
            source = payment.getString("source"),
            feeRate = payment.getBigDecimal("feeRate"),
            feeAmount = payment.getBigDecimal("feeAmount"),
            routingType = payment.getString("routingType"),
            targetId = payment.syncLong("targetId"),
            handoverId = payment.syncLong("handoverId"),
            collectionStaffId = payment.syncLong("collectionStaffId"),
            collectionStaffName = payment.getString("collectionStaffName"),
            collectionSourceSn = payment.getString("collectionSourceSn"),
            refundStaffId = payment.syncLong("refundStaffId"),
            refundStaffName = payment.getString("refundStaffName"),
            refundSourceSn = payment.getString("refundSourceSn"),
            confirmedChangeAmount = payment.getBigDecimal("confirmedChangeAmount") ?: BigDecimal.ZERO,
            confirmedChangeTime = payment.getString("confirmedChangeTime"),
            refundedAmount = payment.getBigDecimal("refundedAmount")
        )
    }

    /**
     * Tax record status is read strictly, unlike additional records, which use syncBoolean.
     */
    private fun parseTaxRecord(record: JSONObject): OrderSyncTaxRecord {
        val statusValue = record["status"]
        // Only a real JSON boolean or an absent or null value is allowed. A string "true" or the
        // number 1 fails here with "must be boolean".
        require(statusValue == null || statusValue is Boolean) { "Order tax record status must be boolean." }
        val status = statusValue as Boolean?
        return OrderSyncTaxRecord(
            id = record.syncLongValue("id"),
            status = status,
            orderId = record.syncLongValue("orderId"),
            taxId = record.syncLong("taxId"),
            taxName = record.getString("taxName"),
            taxAmount = record.getBigDecimal("taxAmount"),
            deptId = record.syncLong("deptId"),
            createBy = record.getString("createBy"),
            createTime = record.getString("createTime")
        )
    }

    /**
     * Transaction fees are read as Long values. The parent paymentId goes through syncLongValue
     * like the row id.
     */
    private fun parsePaymentTransaction(
        transaction: JSONObject
    ): OrderSyncPaymentTransaction {
        return OrderSyncPaymentTransaction(
            id = transaction.syncLongValue("id"),
            paymentId = transaction.syncLongValue("paymentId"),
            transactionId = transaction.getString("transactionId"),
            channel = transaction.getString("channel"),
            transactionState = transaction.getString("transactionState"),
            payStatus = transaction.getString("payStatus"),
            codeUrl = transaction.getString("codeUrl"),
            payAppName = transaction.getString("payAppName"),
            callbackMsg = transaction.getString("callbackMsg"),
            actualFee = transaction.syncLong("actualFee"),
            totalFee = transaction.syncLong("totalFee"),
            subMchId = transaction.getString("subMchId"),
            createTime = transaction.getString("createTime"),
            updateTime = transaction.getString("updateTime"),
            deptId = transaction.syncLong("deptId")
        )
    }

    /**
     * Same shape as the tax record parser, except that status is read through syncBoolean without
     * the strict type check.
     */
    private fun parseAdditionalRecord(record: JSONObject): OrderSyncAdditionalRecord {
        return OrderSyncAdditionalRecord(
            id = record.syncLongValue("id"),
            status = record.syncBoolean("status"),
            orderId = record.syncLongValue("orderId"),
            additionalId = record.syncLong("additionalId"),
            additionalName = record.getString("additionalName"),
            additionalAmount = record.getBigDecimal("additionalAmount"),
            deptId = record.syncLong("deptId"),
            createBy = record.getString("createBy"),
            createTime = record.getString("createTime")
        )
    }

    /**
     * Used through decodeAuxiliaryRows for the processes section. Only id is read with
     * syncLongValue, and every other id stays nullable.
     */
    private fun parseProcess(process: JSONObject): OrderSyncProcess {
        return OrderSyncProcess(
            id = process.syncLongValue("id"),
            orderId = process.syncLong("orderId"),
            recordId = process.syncLong("recordId"),
            orderSn = process.getString("orderSn"),
            goodsId = process.syncLong("goodsId"),
            goodsSnapshotId = process.syncLong("goodsSnapshotId"),
            operationQuantity = process.getBigDecimal("operationQuantity"),
            processType = process.getString("processType"),
            operationSource = process.getString("operationSource"),
            createBy = process.getString("createBy"),
            createTime = process.getString("createTime"),
            description = process.getString("description"),
            deptId = process.syncLong("deptId"),
            operatorId = process.syncLong("operatorId"),
            operatorName = process.getString("operatorName"),
            authorizerId = process.syncLong("authorizerId"),
            authorizerName = process.getString("authorizerName"),
            authorizationTime = process.getString("authorizationTime"),
            orderAmount = process.getBigDecimal("orderAmount"),
            impactAmount = process.getBigDecimal("impactAmount"),
            beforeAmount = process.getBigDecimal("beforeAmount"),
            afterAmount = process.getBigDecimal("afterAmount"),
            reasonId = process.syncLong("reasonId"),
            reasonType = process.getString("reasonType"),
            reasonText = process.getString("reasonText"),
            reasonRemark = process.getString("reasonRemark"),
            orderType = process.getString("orderType"),
            settleTime = process.getString("settleTime"),
            businessDate = process.getString("businessDate"),
            sourceDeskName = process.getString("sourceDeskName"),
            targetDeskName = process.getString("targetDeskName")
        )
    }
}
