/*
 * Converts desk-related JSON payloads into area, model, desk and desk record entities using
 * fastjson, and rebuilds recovered records around a known desk lifecycle. Each parser accepts a
 * JSONObject or any value it can round-trip through JSON text. Every entity's shop id passes
 * through ShopDataScope.resolveIncomingShopId. parseDeskInfo delegates its nested deskRecord to
 * parseDeskRecordEntity.
 */
package com.selvero.xyxpos.core.data.desk

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope

object DeskPayloadParser {
    fun parseDeskArea(value: Any?): DeskAreaEntity? {
        // Values that are not a JSONObject are serialized and parsed back; if that gives null, the
        // parser returns null.
        val obj = value as? JSONObject
            ?: JSON.parseObject(JSON.toJSONString(value))
            ?: return null
        // getLongValue turns a missing id into 0, while getString leaves missing text null.
        return DeskAreaEntity(
            id = obj.getLongValue("id"),
            name = obj.getString("name"),
            remark = obj.getString("remark"),
            deptId = incomingShopId(obj)
        )
    }

    fun parseDeskModel(value: Any?): DeskModelEntity? {
        val obj = value as? JSONObject
            ?: JSON.parseObject(JSON.toJSONString(value))
            ?: return null
        return DeskModelEntity(
            id = obj.getLongValue("id"),
            name = obj.getString("name"),
            standard = obj.getInteger("standard"),
            deptId = incomingShopId(obj),
            remark = obj.getString("remark")
        )
    }

    /**
     * With includeRuntimeRecord false, this parser never sets deskRecord.
     */
    fun parseDeskInfo(value: Any?, includeRuntimeRecord: Boolean = true): DeskInfoEntity? {
        val obj = value as? JSONObject
            ?: JSON.parseObject(JSON.toJSONString(value))
            ?: return null
        return DeskInfoEntity(
            id = obj.getLongValue("id"),
            name = obj.getString("name"),
            sort = obj.getInteger("sort"),
            status = obj.getBoolean("status"),
            useStatus = obj.getString("useStatus"),
            areaId = obj.getLong("areaId"),
            modelId = obj.getLong("modelId"),
            deptId = incomingShopId(obj),
            remark = obj.getString("remark")
        ).also { deskInfo ->
            if (includeRuntimeRecord) {
                deskInfo.deskRecord = parseDeskRecordEntity(obj.get("deskRecord"))
            }
        }
    }

    fun parseDeskRecordEntity(value: Any?): DeskRecordEntity? {
        // A missing deskRecord key ends here as null.
        if (value == null) return null
        val obj = value as? JSONObject
            ?: JSON.parseObject(JSON.toJSONString(value))
            ?: return null
        // orderId falls back to 0 when absent, while the other ids stay null. openDeskRemarkText
        // is used whenever that key exists, even with a null value; otherwise remark is used.
        return DeskRecordEntity(
            id = obj.getLong("id"),
            deskId = obj.getLong("deskId"),
            dinerNumber = obj.getInteger("dinerNumber"),
            orderId = obj.getLong("orderId") ?: 0L,
            memberId = obj.getLong("memberId"),
            memberText = obj.getString("memberText"),
            serviceStaffText = obj.getString("serviceStaffText"),
            openDeskRemarkText = if (obj.containsKey("openDeskRemarkText")) obj.getString("openDeskRemarkText") else obj.getString("remark"),
            closeTime = obj.getString("closeTime"),
            status = obj.getBoolean("status"),
            deptId = incomingShopId(obj),
            orderFlowStatus = obj.getString("orderFlowStatus"),
            deskFlowStatus = obj.getString("deskFlowStatus"),
            orderType = obj.getString("orderType"),
            createBy = obj.getString("createBy"),
            createTime = obj.getString("createTime"),
            updateBy = obj.getString("updateBy"),
            updateTime = obj.getString("updateTime")
        )
    }

    /**
     * status becomes true unless the desk is EMPTY, and deskFlowStatus is overwritten; with
     * DINING, for example, status is true and deskFlowStatus is "DINING". orderFlowStatus is
     * matched case-insensitively and becomes the known entry's stored form, or null if nothing
     * matches.
     */
    fun normalizeRecoveryRecord(
        record: DeskRecordEntity,
        currentDeskLifecycleStatus: DeskLifecycleStatus
    ): DeskRecordEntity {
        return record.copy(
            status = currentDeskLifecycleStatus != DeskLifecycleStatus.EMPTY,
            orderFlowStatus = record.orderFlowStatus?.let { storageValue ->
                OrderLifecycleStatus.entries.firstOrNull {
                    it.storageValue.equals(storageValue, true)
                }?.storageValue
            },
            deskFlowStatus = currentDeskLifecycleStatus.storageValue
        )
    }

    /**
     * deptId is read as text and parsed, so a missing or non-numeric value reaches the resolver as
     * null.
     */
    private fun incomingShopId(obj: JSONObject): Long {
        return ShopDataScope.resolveIncomingShopId(obj.get("deptId")?.toString()?.toLongOrNull())
    }
}
