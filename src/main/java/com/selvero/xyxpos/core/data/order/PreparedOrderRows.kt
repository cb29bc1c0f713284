/*
 * Flattens order, desk, inventory, key-value, sync-inbox and payment entities into maps from
 * column name to field value, and hands each map with a table name to PreparedMutationRows.put.
 * Each public put overload pairs with one private fields function. That function builds the map
 * for the new value and, through the same reference, for the optional expected row, so both maps
 * always carry the same keys in the same insertion order. sameStoredOrderFacts reuses the order
 * mapping to compare two orders field by field. The object keeps no state, and Kotlin picks the
 * overload from the static type of the value argument.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.sync.SyncInboxEntity
import java.math.BigDecimal

/**
 * 把各实体展开成按列名排列的字段 Map，写进 PreparedMutationRows；
 * expected 非空时一并带上期望的当前行字段。
 */
object PreparedOrderRows {
    /**
     * Overload for HoldOrderEntity. Leaving out expected sends expectedCurrent as null, so the row
     * is registered with no prior-state map at all.
     */
    fun put(
        rows: PreparedMutationRows,
        value: HoldOrderEntity,
        expected: HoldOrderEntity? = null
    ) {
        // expected?.let(::holdOrderFields) gives null rather than an empty map when there is no
        // expected row. The values map and the expected map come from one function, so a column
        // added or renamed there changes both sides at once.
        rows.put(
            tableName = "hold_order",
            values = holdOrderFields(value),
            expectedCurrent = expected?.let(::holdOrderFields)
        )
    }

    /**
     * linkedMapOf keeps entries in the order written here. The string keys pass unchanged as
     * column names for hold_order, so renaming a key changes which column the value is stored
     * under.
     */
    private fun holdOrderFields(row: HoldOrderEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "dept_id" to row.deptId,
        "order_type" to row.orderType,
        "table_name" to row.tableName,
        "waiter_name" to row.waiterName,
        "total_amount" to row.totalAmount,
        "item_count" to row.itemCount,
        "remark" to row.remark,
        "create_time" to row.createTime,
        "is_deleted" to row.isDeleted,
        "deleted_at" to row.deletedAt
    )

    /**
     * Overload for OrderFlowConfigEntity. It follows the same value/expected pairing as every
     * other put here, writing to the order_flow_config table.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderFlowConfigEntity,
        expected: OrderFlowConfigEntity? = null
    ) {
        rows.put(
            tableName = "order_flow_config",
            values = orderFlowConfigFields(value),
            expectedCurrent = expected?.let(::orderFlowConfigFields)
        )
    }

    /**
     * Holds nine entries, all keyed in snake_case. Any field left out of this map is neither
     * written nor placed in the expected-current map.
     */
    private fun orderFlowConfigFields(row: OrderFlowConfigEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "order_type" to row.orderType,
        "pay_model" to row.payModel,
        "auto_settle" to row.autoSettle,
        "pay_timeout_min" to row.payTimeoutMin,
        "create_by" to row.createBy,
        "create_time" to row.createTime,
        "auto_receiving" to row.autoReceiving,
        "dept_id" to row.deptId
    )

    /**
     * Overload for OrderInfoEntity. orderInfoFields also backs sameStoredOrderFacts, so one map
     * defines both what gets written to order_info and what counts as a stored difference.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderInfoEntity,
        expected: OrderInfoEntity? = null
    ) {
        rows.put(
            tableName = "order_info",
            values = orderInfoFields(value),
            expectedCurrent = expected?.let(::orderInfoFields)
        )
    }

    /**
     * 比较两条订单的全部存储字段。
     *
     * BigDecimal 先去掉末尾零，只归一化数值表示法，不忽略任何字段。
     */
    fun sameStoredOrderFacts(left: OrderInfoEntity, right: OrderInfoEntity): Boolean {
        // Local extension, visible only inside this function. mapValues keeps every key and
        // replaces only values whose runtime type is BigDecimal with their stripTrailingZeros
        // form. A BigDecimal nested inside some other value object is left as it is.
        fun Map<String, Any?>.normalized(): Map<String, Any?> =
            mapValues { (_, value) -> when (value) { is BigDecimal -> value.stripTrailingZeros(); else -> value } }
        // BigDecimal.equals counts scale, so 12.50 and 12.5 are unequal as stored. After
        // stripping, both become 12.5 and match; 100 and 1E+2 both become 1E+2. Map equality then
        // compares keys and values regardless of entry order, with null equal to null. A single
        // differing non-decimal field, such as revision or update_time, makes the result false.
        return orderInfoFields(left).normalized() == orderInfoFields(right).normalized()
    }

    /**
     * This is the widest map in the object. Any field added to OrderInfoEntity but not here is
     * neither written nor compared by sameStoredOrderFacts, so two orders that differ only in that
     * field would compare as equal.
     */
    private fun orderInfoFields(row: OrderInfoEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "order_sn" to row.orderSn,
        "is_deleted" to row.isDeleted,
        "deleted_at" to row.deletedAt,
        "take_no" to row.takeNo,
        "order_type" to row.orderType,
        "order_method" to row.orderMethod,
        "dining_type" to row.diningType,
        "order_status" to row.orderStatus,
        "order_source" to row.orderSource,
        "vip_mem_id" to row.vipMemId,
        "phone" to row.phone,
        "total_amount" to row.totalAmount,
        "coupon_amount" to row.couponAmount,
        "discount_amount" to row.discountAmount,
        "pay_amount" to row.payAmount,
        "erase_amount" to row.eraseAmount,
        "change_amount" to row.changeAmount,
        "actual_amount" to row.actualAmount,
        "discount_type" to row.discountType,
        "discount_value" to row.discountValue,
        "discount_diff_amount" to row.discountDiffAmount,
        "service_rate" to row.serviceRate,
        "service_fee" to row.serviceFee,
        "meal_end_time" to row.mealEndTime,
        "remark" to row.remark,
        "pay_type" to row.payType,
        "desk_record_id" to row.deskRecordId,
        "desk_id" to row.deskId,
        "desk_area_id" to row.deskAreaId,
        "tax_no" to row.taxNo,
        "service_staff_id" to row.serviceStaffId,
        "service_staff_name" to row.serviceStaffName,
        "additional_fee_item" to row.additionalFeeItem,
        "reason" to row.reason,
        "settle_amount" to row.settleAmount,
        "settle_time" to row.settleTime,
        "dept_id" to row.deptId,
        "revision" to row.revision,
        "create_by" to row.createBy,
        "create_time" to row.createTime,
        "update_by" to row.updateBy,
        "update_time" to row.updateTime,
        "order_mode" to row.orderMode,
        "additional_fee" to row.additionalFee,
        "tax_amount" to row.taxAmount,
        "goods_income" to row.goodsIncome,
        "calculate" to row.calculate,
        "currency_point" to row.currencyPoint,
        "currency_calculation" to row.currencyCalculation,
        "reception_pay" to row.receptionPay,
        "billing_date" to row.billingDate,
        "handover_id" to row.handoverId,
        "reported" to row.reported,
        "device_sn" to row.deviceSn,
        "auto_settle" to row.autoSettle,
        "settle_user_id" to row.settleUserId,
        "settle_source" to row.settleSource,
        "locked" to row.locked
    )

    /**
     * Overload for OrderInfoDetailEntity. It writes to order_info_detail with the optional
     * expected row mapped through the same function.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderInfoDetailEntity,
        expected: OrderInfoDetailEntity? = null
    ) {
        rows.put(
            tableName = "order_info_detail",
            values = orderInfoDetailFields(value),
            expectedCurrent = expected?.let(::orderInfoDetailFields)
        )
    }

    /**
     * The map links the detail row to its order through order_id and carries the approval fields
     * (approve_status, audit_name, audit_time) as plain values.
     */
    private fun orderInfoDetailFields(row: OrderInfoDetailEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "order_id" to row.orderId,
        "source" to row.source,
        "lot_num" to row.lotNum,
        "lot_time" to row.lotTime,
        "action" to row.action,
        "remark" to row.remark,
        "approve_status" to row.approveStatus,
        "audit_name" to row.auditName,
        "audit_time" to row.auditTime,
        "dept_id" to row.deptId,
        "create_by" to row.createBy,
        "create_time" to row.createTime,
        "update_by" to row.updateBy,
        "update_time" to row.updateTime,
        "source_sn" to row.sourceSn
    )

    /**
     * Overload for OrderGoodsItemEntity. It targets order_goods_item with the same null-or-mapped
     * expected handling as the other overloads.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderGoodsItemEntity,
        expected: OrderGoodsItemEntity? = null
    ) {
        rows.put(
            tableName = "order_goods_item",
            values = orderGoodsItemFields(value),
            expectedCurrent = expected?.let(::orderGoodsItemFields)
        )
    }

    /**
     * Two keys are not the snake_case form of their property: hasPractice is stored under
     * "haspractice" and kdsProcess under "kdsprocess". They pass to rows.put exactly as spelled,
     * so changing either spelling changes the column the value is addressed to.
     */
    private fun orderGoodsItemFields(row: OrderGoodsItemEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "detail_id" to row.detailId,
        "goods_id" to row.goodsId,
        "name" to row.name,
        "category_id" to row.categoryId,
        "code" to row.code,
        "price" to row.price,
        "discount_price" to row.discountPrice,
        "vip_price" to row.vipPrice,
        "discount_status" to row.discountStatus,
        "discount_rate" to row.discountRate,
        "unit_id" to row.unitId,
        "stall_id" to row.stallId,
        "has_specification" to row.hasSpecification,
        "has_ingredient" to row.hasIngredient,
        "ingredient_limit" to row.ingredientLimit,
        "haspractice" to row.hasPractice,
        "required_practice" to row.requiredPractice,
        "practice_multiple" to row.practiceMultiple,
        "weight_dishes" to row.weightDishes,
        "exclusive" to row.exclusive,
        "ingredient_items" to row.ingredientItems,
        "practice_items" to row.practiceItems,
        "remark" to row.remark,
        "make_time" to row.makeTime,
        "max_count" to row.maxCount,
        "date_range" to row.dateRange,
        "week_range" to row.weekRange,
        "time_range" to row.timeRange,
        "temp_price_change" to row.tempPriceChange,
        "used_discount" to row.usedDiscount,
        "min_count" to row.minCount,
        "increment_count" to row.incrementCount,
        "description" to row.description,
        "order_id" to row.orderId,
        "category_name" to row.categoryName,
        "unit_name" to row.unitName,
        "serve_meal" to row.serveMeal,
        "kdsprocess" to row.kdsProcess,
        "meal_end_time" to row.mealEndTime,
        "quantity" to row.quantity,
        "mealed_count" to row.mealedCount,
        "refund_count" to row.refundCount,
        "dept_id" to row.deptId,
        "create_by" to row.createBy,
        "create_time" to row.createTime,
        "update_by" to row.updateBy,
        "update_time" to row.updateTime,
        "cover" to row.cover,
        "spec_id" to row.specId,
        "practice_amount" to row.practiceAmount,
        "ingredient_amount" to row.ingredientAmount,
        "rush_status" to row.rushStatus,
        "rush_time" to row.rushTime,
        "spec_name" to row.specName
    )

    /**
     * Overload for OrderPackageItemEntity. It writes to order_package_item, and an omitted
     * expected row gives a null expectedCurrent.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderPackageItemEntity,
        expected: OrderPackageItemEntity? = null
    ) {
        rows.put(
            tableName = "order_package_item",
            values = orderPackageItemFields(value),
            expectedCurrent = expected?.let(::orderPackageItemFields)
        )
    }

    /**
     * The items field goes into the map as whatever object the entity holds, with no conversion
     * here. As in the goods item map, kdsProcess is keyed as "kdsprocess".
     */
    private fun orderPackageItemFields(row: OrderPackageItemEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "detail_id" to row.detailId,
        "package_id" to row.packageId,
        "code" to row.code,
        "name" to row.name,
        "status" to row.status,
        "price" to row.price,
        "category_id" to row.categoryId,
        "remark" to row.remark,
        "order_id" to row.orderId,
        "category_name" to row.categoryName,
        "serve_meal" to row.serveMeal,
        "cover" to row.cover,
        "meal_end_time" to row.mealEndTime,
        "quantity" to row.quantity,
        "mealed_count" to row.mealedCount,
        "refund_count" to row.refundCount,
        "dept_id" to row.deptId,
        "items" to row.items,
        "create_by" to row.createBy,
        "create_time" to row.createTime,
        "update_by" to row.updateBy,
        "update_time" to row.updateTime,
        "kdsprocess" to row.kdsProcess
    )

    /**
     * Overload for OrderTaxRecordEntity. It writes to order_tax_record using the same pairing of
     * value map and expected map.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderTaxRecordEntity,
        expected: OrderTaxRecordEntity? = null
    ) {
        rows.put(
            tableName = "order_tax_record",
            values = orderTaxRecordFields(value),
            expectedCurrent = expected?.let(::orderTaxRecordFields)
        )
    }

    /**
     * Nine entries, linked to the order by order_id. tax_amount is passed through as stored, with
     * no scale normalization applied on the write path.
     */
    private fun orderTaxRecordFields(row: OrderTaxRecordEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "status" to row.status,
        "order_id" to row.orderId,
        "tax_id" to row.taxId,
        "tax_name" to row.taxName,
        "tax_amount" to row.taxAmount,
        "dept_id" to row.deptId,
        "create_by" to row.createBy,
        "create_time" to row.createTime
    )

    /**
     * Overload for OrderAdditionalRecordEntity. It targets order_additional_record with the shared
     * value/expected pattern.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderAdditionalRecordEntity,
        expected: OrderAdditionalRecordEntity? = null
    ) {
        rows.put(
            tableName = "order_additional_record",
            values = orderAdditionalRecordFields(value),
            expectedCurrent = expected?.let(::orderAdditionalRecordFields)
        )
    }

    /**
     * This mirrors the tax record layout field for field: id, status, order link, item id, name,
     * amount, then dept and creation fields.
     */
    private fun orderAdditionalRecordFields(row: OrderAdditionalRecordEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "status" to row.status,
        "order_id" to row.orderId,
        "additional_id" to row.additionalId,
        "additional_name" to row.additionalName,
        "additional_amount" to row.additionalAmount,
        "dept_id" to row.deptId,
        "create_by" to row.createBy,
        "create_time" to row.createTime
    )

    /**
     * Overload for OrderProcessEntity. It writes to order_process, with the expected row mapped
     * through orderProcessFields when one is supplied.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderProcessEntity,
        expected: OrderProcessEntity? = null
    ) {
        rows.put(
            tableName = "order_process",
            values = orderProcessFields(value),
            expectedCurrent = expected?.let(::orderProcessFields)
        )
    }

    /**
     * The map stores before_amount, after_amount, impact_amount and order_amount side by side
     * exactly as given. Nothing here checks that they agree with one another.
     */
    private fun orderProcessFields(row: OrderProcessEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "record_id" to row.recordId,
        "process_type" to row.processType,
        "operation_source" to row.operationSource,
        "create_by" to row.createBy,
        "create_time" to row.createTime,
        "description" to row.description,
        "dept_id" to row.deptId,
        "order_id" to row.orderId,
        "operator_id" to row.operatorId,
        "operator_name" to row.operatorName,
        "order_sn" to row.orderSn,
        "goods_id" to row.goodsId,
        "goods_snapshot_id" to row.goodsSnapshotId,
        "operation_quantity" to row.operationQuantity,
        "authorizer_id" to row.authorizerId,
        "authorizer_name" to row.authorizerName,
        "authorization_time" to row.authorizationTime,
        "order_amount" to row.orderAmount,
        "impact_amount" to row.impactAmount,
        "before_amount" to row.beforeAmount,
        "after_amount" to row.afterAmount,
        "reason_id" to row.reasonId,
        "reason_type" to row.reasonType,
        "reason_text" to row.reasonText,
        "reason_remark" to row.reasonRemark,
        "order_type" to row.orderType,
        "settle_time" to row.settleTime,
        "business_date" to row.businessDate,
        "source_desk_name" to row.sourceDeskName,
        "target_desk_name" to row.targetDeskName
    )

    /**
     * Overload for OrderProcessOrderLinkEntity. It writes to order_process_order_link and passes
     * expected through the same mapping.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderProcessOrderLinkEntity,
        expected: OrderProcessOrderLinkEntity? = null
    ) {
        rows.put(
            tableName = "order_process_order_link",
            values = orderProcessOrderLinkFields(value),
            expectedCurrent = expected?.let(::orderProcessOrderLinkFields)
        )
    }

    /**
     * The map has only four entries and no "id" key. What the row holds is dept_id, process_id,
     * order_id and relation_type.
     */
    private fun orderProcessOrderLinkFields(row: OrderProcessOrderLinkEntity): Map<String, Any?> = linkedMapOf(
        "dept_id" to row.deptId,
        "process_id" to row.processId,
        "order_id" to row.orderId,
        "relation_type" to row.relationType
    )

    /**
     * Overload for OrderProcessUploadTaskEntity. It targets order_process_upload_task, and when
     * expected is supplied its lease and attempt fields go into expectedCurrent too.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderProcessUploadTaskEntity,
        expected: OrderProcessUploadTaskEntity? = null
    ) {
        rows.put(
            tableName = "order_process_upload_task",
            values = orderProcessUploadTaskFields(value),
            expectedCurrent = expected?.let(::orderProcessUploadTaskFields)
        )
    }

    /**
     * This map has no "id" entry. Timestamps are keyed with a _millis suffix, unlike the
     * create_time style of the order tables, and the spelling must stay as is for the keys to keep
     * matching.
     */
    private fun orderProcessUploadTaskFields(row: OrderProcessUploadTaskEntity): Map<String, Any?> = linkedMapOf(
        "dept_id" to row.deptId,
        "process_id" to row.processId,
        "order_id" to row.orderId,
        "record_id" to row.recordId,
        "owner_sn" to row.ownerSn,
        "transport" to row.transport,
        "state" to row.state,
        "boundary_id" to row.boundaryId,
        "boundary_type" to row.boundaryType,
        "request_payload" to row.requestPayload,
        "request_digest" to row.requestDigest,
        "attempt_count" to row.attemptCount,
        "next_attempt_at_millis" to row.nextAttemptAtMillis,
        "lease_token" to row.leaseToken,
        "lease_until_millis" to row.leaseUntilMillis,
        "last_error" to row.lastError,
        "created_at_millis" to row.createdAtMillis,
        "updated_at_millis" to row.updatedAtMillis,
        "acknowledged_at_millis" to row.acknowledgedAtMillis
    )

    /**
     * Overload for OrderApprovalContinuationEntity. It writes to order_approval_continuation with
     * the usual optional expected row.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderApprovalContinuationEntity,
        expected: OrderApprovalContinuationEntity? = null
    ) {
        rows.put(
            tableName = "order_approval_continuation",
            values = orderApprovalContinuationFields(value),
            expectedCurrent = expected?.let(::orderApprovalContinuationFields)
        )
    }

    /**
     * The map starts with detail_id and has no "id" key. context_json passes through as the entity
     * holds it, and is_deleted and deleted_at are kept as plain fields.
     */
    private fun orderApprovalContinuationFields(row: OrderApprovalContinuationEntity): Map<String, Any?> = linkedMapOf(
        "detail_id" to row.detailId,
        "shop_id" to row.shopId,
        "order_id" to row.orderId,
        "action_type" to row.actionType,
        "context_json" to row.contextJson,
        "state" to row.state,
        "created_at" to row.createdAt,
        "updated_at" to row.updatedAt,
        "is_deleted" to row.isDeleted,
        "deleted_at" to row.deletedAt
    )

    /**
     * Overload for DeskInfoEntity. It writes to desk_info, mapping the value and the optional
     * expected row through deskInfoFields.
     */
    fun put(
        rows: PreparedMutationRows,
        value: DeskInfoEntity,
        expected: DeskInfoEntity? = null
    ) {
        rows.put(
            tableName = "desk_info",
            values = deskInfoFields(value),
            expectedCurrent = expected?.let(::deskInfoFields)
        )
    }

    /**
     * Every key in this map is camelCase ("useStatus", "areaId", "deptId"), unlike the snake_case
     * keys of the order tables. They go to rows.put unchanged, so they must stay spelled exactly
     * this way.
     */
    private fun deskInfoFields(row: DeskInfoEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "name" to row.name,
        "sort" to row.sort,
        "status" to row.status,
        "useStatus" to row.useStatus,
        "areaId" to row.areaId,
        "modelId" to row.modelId,
        "deptId" to row.deptId,
        "remark" to row.remark
    )

    /**
     * Overload for DeskRecordEntity. It writes to desk_record, and a null expected gives a null
     * expectedCurrent.
     */
    fun put(
        rows: PreparedMutationRows,
        value: DeskRecordEntity,
        expected: DeskRecordEntity? = null
    ) {
        rows.put(
            tableName = "desk_record",
            values = deskRecordFields(value),
            expectedCurrent = expected?.let(::deskRecordFields)
        )
    }

    /**
     * Key styles are mixed here: is_deleted and deleted_at are snake_case and come first, while
     * every later key is camelCase. Each string passes as written, so converting one style to the
     * other changes the name rows.put receives.
     */
    private fun deskRecordFields(row: DeskRecordEntity): Map<String, Any?> = linkedMapOf(
        "is_deleted" to row.isDeleted,
        "deleted_at" to row.deletedAt,
        "id" to row.id,
        "deskId" to row.deskId,
        "dinerNumber" to row.dinerNumber,
        "orderId" to row.orderId,
        "memberId" to row.memberId,
        "memberText" to row.memberText,
        "serviceStaffText" to row.serviceStaffText,
        "openDeskRemarkText" to row.openDeskRemarkText,
        "closeTime" to row.closeTime,
        "status" to row.status,
        "deptId" to row.deptId,
        "orderFlowStatus" to row.orderFlowStatus,
        "deskFlowStatus" to row.deskFlowStatus,
        "orderType" to row.orderType,
        "createBy" to row.createBy,
        "createTime" to row.createTime,
        "updateBy" to row.updateBy,
        "updateTime" to row.updateTime
    )

    /**
     * Overload for GoodsInventoryEntity. It writes to goods_inventory, and supplying expected puts
     * the caller's view of the current count and version into expectedCurrent.
     */
    fun put(
        rows: PreparedMutationRows,
        value: GoodsInventoryEntity,
        expected: GoodsInventoryEntity? = null
    ) {
        rows.put(
            tableName = "goods_inventory",
            values = goodsInventoryFields(value),
            expectedCurrent = expected?.let(::goodsInventoryFields)
        )
    }

    /**
     * The map has no "id" key and starts with dept_id, target_type, target_id and spec_id. count,
     * version and deduct_count are stored as given, with no arithmetic done here.
     */
    private fun goodsInventoryFields(row: GoodsInventoryEntity): Map<String, Any?> = linkedMapOf(
        "dept_id" to row.deptId,
        "target_type" to row.targetType,
        "target_id" to row.targetId,
        "spec_id" to row.specId,
        "is_spec" to row.isSpec,
        "goods_name" to row.goodsName,
        "spec_name" to row.specName,
        "count" to row.count,
        "version" to row.version,
        "deduct_count" to row.deductCount,
        "remain_today" to row.remainToday,
        "inventory_mode" to row.inventoryMode,
        "daily_limit" to row.dailyLimit,
        "warning_enabled" to row.warningEnabled,
        "warning_percent" to row.warningPercent
    )

    /**
     * Overload for CoreKeyValueEntity. It writes to core_key_value with the shared value/expected
     * pattern.
     */
    fun put(
        rows: PreparedMutationRows,
        value: CoreKeyValueEntity,
        expected: CoreKeyValueEntity? = null
    ) {
        rows.put(
            tableName = "core_key_value",
            values = coreKeyValueFields(value),
            expectedCurrent = expected?.let(::coreKeyValueFields)
        )
    }

    /**
     * This is the smallest map here, holding only key, value and updated_at.
     */
    private fun coreKeyValueFields(row: CoreKeyValueEntity): Map<String, Any?> = linkedMapOf(
        "key" to row.key,
        "value" to row.value,
        "updated_at" to row.updatedAt
    )

    /**
     * Overload for SyncInboxEntity. The table name it passes is sync_inbox_event, not a name built
     * from the entity type.
     */
    fun put(
        rows: PreparedMutationRows,
        value: SyncInboxEntity,
        expected: SyncInboxEntity? = null
    ) {
        // expectedCurrent is null unless an expected inbox row is given. When one is, its state
        // and processed_at go into the expected map alongside the other fields.
        rows.put(
            tableName = "sync_inbox_event",
            values = syncInboxFields(value),
            expectedCurrent = expected?.let(::syncInboxFields)
        )
    }

    /**
     * The map has no "id" key and starts with event_id. last_error and processed_at pass through
     * unchanged, including null.
     */
    private fun syncInboxFields(row: SyncInboxEntity): Map<String, Any?> = linkedMapOf(
        "event_id" to row.eventId,
        "shop_id" to row.shopId,
        "source_sn" to row.sourceSn,
        "event_type" to row.eventType,
        "state" to row.state,
        "received_at" to row.receivedAt,
        "processed_at" to row.processedAt,
        "last_error" to row.lastError
    )

    /**
     * Overload for OrderPaymentEntity. It writes to order_payment, with the expected payment
     * mapped through orderPaymentFields.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderPaymentEntity,
        expected: OrderPaymentEntity? = null
    ) {
        rows.put(
            tableName = "order_payment",
            values = orderPaymentFields(value),
            expectedCurrent = expected?.let(::orderPaymentFields)
        )
    }

    /**
     * The map holds the collection and refund staff fields, each with its own source_sn column,
     * plus confirmed_change_amount and refunded_amount. Monetary values are passed as stored, with
     * no rounding or scale change.
     */
    private fun orderPaymentFields(row: OrderPaymentEntity): Map<String, Any?> = linkedMapOf(
        "id" to row.id,
        "order_id" to row.orderId,
        "pay_no" to row.payNo,
        "pay_status" to row.payStatus,
        "total_amount" to row.totalAmount,
        "pay_type" to row.payType,
        "channel_type" to row.channelType,
        "qr_code" to row.qrCode,
        "pay_time" to row.payTime,
        "expire_time" to row.expireTime,
        "remark" to row.remark,
        "dept_id" to row.deptId,
        "create_by" to row.createBy,
        "create_time" to row.createTime,
        "update_by" to row.updateBy,
        "update_time" to row.updateTime,
        "pay_type_name" to row.payTypeName,
        "pay_source" to row.paySource,
        "vip_mem_id" to row.vipMemId,
        "source" to row.source,
        "fee_rate" to row.feeRate,
        "fee_amount" to row.feeAmount,
        "routing_type" to row.routingType,
        "target_id" to row.targetId,
        "handover_id" to row.handoverId,
        "collection_staff_id" to row.collectionStaffId,
        "collection_staff_name" to row.collectionStaffName,
        "collection_source_sn" to row.collectionSourceSn,
        "refund_staff_id" to row.refundStaffId,
        "refund_staff_name" to row.refundStaffName,
        "refund_source_sn" to row.refundSourceSn,
        "confirmed_change_amount" to row.confirmedChangeAmount,
        "confirmed_change_time" to row.confirmedChangeTime,
        "refunded_amount" to row.refundedAmount
    )

    /**
     * Overload for OrderProcessUploadBoundaryEntity. It writes to order_process_upload_boundary
     * with the same optional expected row as the other overloads.
     */
    fun put(
        rows: PreparedMutationRows,
        value: OrderProcessUploadBoundaryEntity,
        expected: OrderProcessUploadBoundaryEntity? = null
    ) {
        rows.put(
            tableName = "order_process_upload_boundary",
            values = orderProcessUploadBoundaryFields(value),
            expectedCurrent = expected?.let(::orderProcessUploadBoundaryFields)
        )
    }

    /**
     * The map has no "id" key. required_order_revisions_json and process_ids_json pass through as
     * the entity holds them, with no parsing or checking here.
     */
    private fun orderProcessUploadBoundaryFields(row: OrderProcessUploadBoundaryEntity): Map<String, Any?> = linkedMapOf(
        "dept_id" to row.deptId,
        "boundary_id" to row.boundaryId,
        "boundary_type" to row.boundaryType,
        "required_order_revisions_json" to row.requiredOrderRevisionsJson,
        "process_ids_json" to row.processIdsJson,
        "business_receipt" to row.businessReceipt,
        "owner_sn" to row.ownerSn,
        "created_at_millis" to row.createdAtMillis,
        "dependencies_confirmed" to row.dependenciesConfirmed
    )
}
