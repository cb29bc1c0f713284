/*
 * Applies a shop's payment-setting snapshot from a JSON body to the local Room tables for the shop
 * captured at entry. Every shopPayChannels row is first parsed and checked in memory into a
 * relation entity plus an optional nested channel, and a bad row is logged and dropped. Valid
 * relations are then written one per transaction, skipping duplicate keys and conflicting channel
 * snapshots. Only when nothing failed are stale relations and unreferenced channels deleted. The
 * runtime config and shop cache are then refreshed, with the shop scope re-checked around each
 * stage.
 */
package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * The result's count covers inserts and deletions. Per-row problems are returned in the failure
 * list rather than thrown.
 */
internal fun applyPaymentSettingSnapshot(body: JSONObject, database: CoreRoomDatabase): RealDataApplyResult {
    val scope = ShopDataScope.captureToken()
    // A missing or non-array field fails the whole apply before anything is written.
    val rawRows = body["shopPayChannels"] as? JSONArray ?: error("支付设置缺少有效 shopPayChannels 数组")
    // This list is shared by parsing, writing and publishing. Any entry in it suppresses the
    // deletion pass.
    val failures = mutableListOf<Exception>()

    // 记录单项失败后继续处理其余数据，并确认门店范围未变。
    fun recordFailure(context: String, failure: Exception) {
        failures.add(failure)
        CoreLogger.e("RealDataSync", "payment setting apply failed shopId=${scope.shopId} $context", failure)
        // Because this runs inside the catch blocks, anything the scope check throws leaves that
        // catch instead of being counted as another item failure.
        ShopDataScope.requireUnchanged(scope)
    }

    // 先在内存中完整分组和校验，任何冲突都不能污染当前门店缓存或本地表。
    val parsedRows = rawRows.withIndex().mapNotNull { (index, value) ->
        try {
            ShopDataScope.requireUnchanged(scope)
            val dto = value as? JSONObject ?: error("支付设置行不是对象")
            val relationId = dto.positiveId("id")
            // A shop field may be absent, but if present it must be a positive id equal to the
            // captured shop.
            listOf("deptId", "shopId", "shop_id").forEach { field ->
                if (dto.containsKey(field) && dto.positiveId(field) != scope.shopId) {
                    throw IllegalArgumentException("支付设置店铺不匹配 relationId=$relationId field=$field")
                }
            }
            // channelId is optional, but when its key is present the value must be a valid
            // positive id.
            val channelId = dto["channelId"]?.let { dto.positiveId("channelId") }
            val channel = dto["payChannel"]?.let { raw ->
                val item = raw as? JSONObject ?: error("支付通道不是对象 relationId=$relationId")
                PayChannelEntity(
                    item.positiveId("id"),
                    item.getString("name"),
                    item.getString("icon"),
                    item.getBoolean("status") ?: true,
                    item.getString("code"),
                    item.getString("createBy"),
                    item.getString("createTime"),
                ).also { nested ->
                    if (channelId == null || nested.id != channelId) {
                        throw IllegalArgumentException("支付方式与通道身份不匹配 relationId=$relationId")
                    }
                }
            }
            PaymentSettingRow(
                relation = ShopPayChannelEntity(
                    id = relationId,
                    channelId = channelId,
                    name = dto.getString("name"),
                    icon = dto.getString("icon"),
                    status = dto.getBoolean("status"),
                    type = dto.getString("type"),
                    deptId = scope.shopId,
                    createBy = dto.getString("createBy"),
                    createTime = dto.getString("createTime"),
                ).recordAccountingPayment(channel),
                channel = channel,
            )
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it is never recorded as a row failure.
            throw cause
        } catch (cause: Exception) {
            // The row is dropped and logged together with its raw JSON.
            recordFailure("index=$index raw=${JSON.toJSONString(value)}", cause)
            null
        }
    }
    // The same channel id carried with differing contents, compared by equals, marks that id as
    // conflicting. For example, channel 3 arriving with two different names makes every relation
    // that references 3 get skipped. Identical copies do not conflict.
    val conflictingChannelIds = parsedRows.mapNotNull { it.channel }.groupBy { it.id }
        .filterValues { channels -> channels.distinct().size > 1 }
        .keys

    var changedRows = 0
    // This holds whatever escapes the write and cleanup stages, so publishing still runs before it
    // is rethrown.
    var pendingFailure: Throwable? = null
    try {
        parsedRows.groupBy { it.relation.id }.forEach { (relationId, rows) ->
            try {
                // When an id is duplicated, all rows with that id are rejected, not just the extra
                // ones.
                require(rows.size == 1) { "支付设置存在重复主键 relationId=$relationId" }
                val row = rows.single()
                // Rows without a nested channel pass, since null is never in the conflict set.
                require(row.channel?.id !in conflictingChannelIds) { "同一支付通道存在冲突快照 relationId=$relationId" }
                // 通道和关系表任一行无效都会抛出；未完整校验不得写入，也不得进入成功缓存。
                var rowChanges = 0
                // Each relation gets its own transaction, so a failure rolls back only that row
                // and leaves earlier rows committed.
                database.runInTransaction {
                    ShopDataScope.requireUnchanged(scope)
                    // 本地已有同主键行但属于其它店铺时拒绝写入。
                    database.openHelper.readableDatabase
                        .query("SELECT dept_id FROM shop_pay_channel WHERE id = ?", arrayOf<Any>(row.relation.id))
                        .use { cursor ->
                            if (cursor.moveToFirst() && (cursor.isNull(0) || cursor.getLong(0) != scope.shopId)) {
                                throw IllegalArgumentException("支付设置本地主键属于其它店铺 relationId=${row.relation.id}")
                            }
                        }
                    row.channel?.let { channel ->
                        if (database.payChannelDao().getById(channel.id) != channel) {
                            database.payChannelDao().insert(channel)
                            rowChanges++
                        }
                    }
                    if (database.shopPayChannelDao().getById(row.relation.id, scope.shopId) != row.relation) {
                        database.shopPayChannelDao().insert(row.relation)
                        rowChanges++
                    }
                    // The scope is checked again before the transaction commits.
                    ShopDataScope.requireUnchanged(scope)
                }
                changedRows += rowChanges
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                recordFailure("relationId=$relationId rows=${JSON.toJSONString(rows)}", cause)
            }
        }

        // system 通道是本地字典且不带 shop 字段；关系快照才是当前门店授权范围。
        if (failures.isEmpty()) {
            try {
                var rowChanges = 0
                database.runInTransaction {
                    ShopDataScope.requireUnchanged(scope)
                    val validRelationIds = parsedRows.map { it.relation.id }.toSet()
                    val staleRelations = database.shopPayChannelDao().getAll(scope.shopId)
                        .filter { it.id !in validRelationIds }
                    database.shopPayChannelDao().deleteAll(staleRelations)
                    // The referenced set is read across every shop's relations, so a channel still
                    // used elsewhere is not treated as orphaned.
                    val usedChannelIds = database.openHelper.readableDatabase
                        .query("SELECT DISTINCT channel_id FROM shop_pay_channel WHERE channel_id IS NOT NULL")
                        .use { cursor ->
                            buildSet {
                                while (cursor.moveToNext()) {
                                    add(cursor.getLong(0))
                                }
                            }
                        }
                    val orphanChannels = database.payChannelDao().getAll()
                        .filter { it.id !in usedChannelIds }
                    database.payChannelDao().deleteAll(orphanChannels)
                    // Deleted rows are added to the change count just like inserts.
                    rowChanges = staleRelations.size + orphanChannels.size
                    ShopDataScope.requireUnchanged(scope)
                }
                changedRows += rowChanges
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                recordFailure("delete obsolete settings", cause)
            }
        }
    } catch (cause: Throwable) {
        pendingFailure = cause
    }

    try {
        ShopDataScope.requireUnchanged(scope)
        // Runtime config is cleared only when some row actually changed.
        if (changedRows > 0) ShopRuntimeConfigManager.clear()
        // 删除失败时也要发布 Room 已提交的局部更新，避免内存继续显示被拒绝的旧值。
        ShopInfoManager.refreshCacheFromDatabase(database)
    } catch (error: Exception) {
        val pending = pendingFailure
        if (pending != null) {
            // The pending failure stays primary, and the publishing error is attached to it as
            // suppressed.
            if (error !== pending) pending.addSuppressed(error)
        } else {
            // With nothing pending, cancellation propagates and any other publishing error becomes
            // a recorded failure.
            if (error is CancellationException) throw error
            recordFailure("publish committed settings", error)
        }
    }
    // The rethrow comes after publishing, so committed rows are reflected in the cache first.
    pendingFailure?.let { throw it }
    return RealDataApplyResult(changedRows, changedRows > 0, failures)
}

/**
 * The value's string form must parse as a Long above zero. For example, "12" yields 12, while "0",
 * "12.0" or a missing key throw.
 */
private fun JSONObject.positiveId(key: String): Long =
    get(key)?.toString()?.toLongOrNull()?.takeIf { it > 0 }
        ?: throw IllegalArgumentException("支付设置缺少有效 $key")
