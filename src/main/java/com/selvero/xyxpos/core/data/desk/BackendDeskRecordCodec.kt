/*
 * Turns a DeskRecordEntity into a fastjson JSONObject for the backend, one key per field.
 */
package com.selvero.xyxpos.core.data.desk

import com.alibaba.fastjson.JSONObject

object BackendDeskRecordCodec {
    fun encode(record: DeskRecordEntity): JSONObject {
        return JSONObject().apply {
            put("id", record.id)
            put("deskId", record.deskId)
            put("dinerNumber", record.dinerNumber)
            // The remark key takes openDeskRemarkText, not a field of the same name; every other
            // key matches its property name.
            put("remark", record.openDeskRemarkText)
            put("closeTime", record.closeTime)
            put("status", record.status)
            put("deptId", record.deptId)
            put("createBy", record.createBy)
            put("createTime", record.createTime)
            put("updateBy", record.updateBy)
            put("updateTime", record.updateTime)
        }
    }
}
