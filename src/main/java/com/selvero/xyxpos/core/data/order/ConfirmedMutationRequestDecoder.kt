/*
 * Rebuilds desk, desk-record and inventory-update objects from stored JSON request bodies. Fields
 * wrapped in requireNotNull must be present, otherwise IllegalArgumentException is thrown. Other
 * fields are passed on as fastjson returns them, which is null when a key is absent.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryStockStrategy
import com.selvero.xyxpos.core.data.goods.GoodsInventoryUpdateRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryUpdateType

object ConfirmedMutationRequestDecoder {
    /**
     * id and deptId are mandatory; name, sort, status and the remaining fields may be absent.
     */
    fun desk(raw: JSONObject): DeskInfoEntity = DeskInfoEntity(
        id = requireNotNull(raw.getLong("id")),
        name = raw.getString("name"),
        sort = raw.getInteger("sort"),
        status = raw.getBoolean("status"),
        useStatus = raw.getString("useStatus"),
        areaId = raw.getLong("areaId"),
        modelId = raw.getLong("modelId"),
        deptId = requireNotNull(raw.getLong("deptId")),
        remark = raw.getString("remark")
    )

    /**
     * A record needs id, deskId and deptId. orderId, memberId and the texts are copied as stored,
     * and times stay as strings.
     */
    fun record(raw: JSONObject): DeskRecordEntity = DeskRecordEntity(
        id = requireNotNull(raw.getLong("id")),
        deskId = requireNotNull(raw.getLong("deskId")),
        dinerNumber = raw.getInteger("dinerNumber"),
        orderId = raw.getLong("orderId"),
        memberId = raw.getLong("memberId"),
        memberText = raw.getString("memberText"),
        serviceStaffText = raw.getString("serviceStaffText"),
        openDeskRemarkText = raw.getString("openDeskRemarkText"),
        closeTime = raw.getString("closeTime"),
        status = raw.getBoolean("status"),
        deptId = requireNotNull(raw.getLong("deptId")),
        orderFlowStatus = raw.getString("orderFlowStatus"),
        deskFlowStatus = raw.getString("deskFlowStatus"),
        orderType = raw.getString("orderType"),
        createBy = raw.getString("createBy"),
        createTime = raw.getString("createTime"),
        updateBy = raw.getString("updateBy"),
        updateTime = raw.getString("updateTime")
    )

    /**
     * type and stockStrategy must match an enum constant name exactly, so a missing value or an
     * unknown or differently cased name throws IllegalArgumentException. count is read as a
     * BigDecimal.
     */
    fun inventory(raw: JSONObject): GoodsInventoryUpdateRequest = GoodsInventoryUpdateRequest(
        deptId = requireNotNull(raw.getLong("deptId")),
        id = requireNotNull(raw.getLong("id")),
        type = GoodsInventoryUpdateType.valueOf(requireNotNull(raw.getString("type"))),
        stockStrategy = GoodsInventoryStockStrategy.valueOf(requireNotNull(raw.getString("stockStrategy"))),
        count = raw.getBigDecimal("count")
    )
}
