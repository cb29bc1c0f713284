/*
 * Rebuilds an OrderInfoDetailEntity from a JSON snapshot string using fastjson, reading each field
 * by its key.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON

internal object OrderApprovalSnapshotCodec {

    /**
     * Throws when the parse result is null. Missing keys become null fields, except auditName,
     * which becomes an empty string, for example when it is absent from the JSON.
     */
    fun decode(raw: String): OrderInfoDetailEntity {
        val json = requireNotNull(JSON.parseObject(raw))
        return OrderInfoDetailEntity(
            id = json.getLong("id"),
            orderId = json.getLong("orderId"),
            source = json.getString("source"),
            lotNum = json.getInteger("lotNum"),
            lotTime = json.getString("lotTime"),
            action = json.getString("action"),
            remark = json.getString("remark"),
            approveStatus = json.getString("approveStatus"),
            auditName = json.getString("auditName").orEmpty(),
            auditTime = json.getString("auditTime"),
            deptId = json.getLong("deptId"),
            createBy = json.getString("createBy"),
            createTime = json.getString("createTime"),
            updateBy = json.getString("updateBy"),
            updateTime = json.getString("updateTime"),
            sourceSn = json.getString("sourceSn"),
        )
    }
}
