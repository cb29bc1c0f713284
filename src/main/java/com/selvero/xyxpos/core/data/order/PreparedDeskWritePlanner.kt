/*
 * Plans a desk write by putting the desk, its record and any order processes into the shared rows
 * batch, and builds the matching DESK request. prepare checks shop scope and desk ownership first,
 * then writes the desk and record against their before-images, then hands off the processes.
 * request can also be called on its own, with an optional reportBackend flag.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object PreparedDeskWritePlanner {
    fun prepare(
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        desk: DeskInfoEntity,
        beforeDesk: DeskInfoEntity,
        record: DeskRecordEntity,
        beforeRecord: DeskRecordEntity?,
        processes: List<OrderProcessEntity> = emptyList(),
        ownerSn: String,
    ): JSONArray {
        require(desk.deptId == token.shopId && record.deptId == token.shopId)
        require(record.deskId == desk.id)
        // Only records not yet tied to an order pass, since a null order id counts as 0.
        require((beforeRecord?.orderId ?: 0L) <= 0L && (record.orderId ?: 0L) <= 0L)
        PreparedOrderRows.put(rows, desk, beforeDesk)
        PreparedOrderRows.put(rows, record, beforeRecord)
        prepareProcesses(rows, token, record, processes, ownerSn)
        return JSONArray().also { it.add(request(desk, record, token)) }
    }

    fun prepareProcesses(
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        record: DeskRecordEntity,
        processes: List<OrderProcessEntity>,
        ownerSn: String,
    ) {
        processes.forEach { process ->
            require(process.deptId == token.shopId && process.recordId == record.id)
            // prepareLocal gives each process a set of link rows and a task row, which go into the
            // same batch after the process row.
            val persistence = OrderProcessStore.prepareLocal(process, ownerSn)
            PreparedOrderRows.put(rows, process)
            persistence.links.forEach { PreparedOrderRows.put(rows, it) }
            PreparedOrderRows.put(rows, persistence.task)
        }
    }

    fun request(
        desk: DeskInfoEntity,
        record: DeskRecordEntity?,
        token: ShopDataScopeToken,
        reportBackend: Boolean = false,
    ): JSONObject {
        require(desk.deptId == token.shopId)
        require(record == null || (record.deptId == token.shopId && record.deskId == desk.id))
        return JSONObject().apply {
            put("kind", "DESK")
            // The flag key is left out when false rather than written as false.
            if (reportBackend) put("reportBackend", true)
            put(
                "body",
                JSONObject().apply {
                    put("desk", JSON.toJSON(desk))
                    put("record", JSON.toJSON(record))
                    put("status", desk.useStatus)
                },
            )
        }
    }
}
