/*
 * Turns a backend order payload's taxRecords and additionalRecords arrays into local fee entities
 * and rewrites the stored rows for the same order and shop only where they would differ. parse
 * validates and decodes both arrays once. needsRepair and applyInCurrentTransaction each recompute
 * the difference against the database through changedRows. A list that is absent or not an array
 * leaves its table untouched. When a snapshot is incomplete, stored rows that it does not cover
 * are kept.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * A null taxes or additions means the payload gave no usable list, so that table is never read for
 * changes or written.
 */
internal class BackendOrderFeeProjection private constructor(
    private val orderId: Long,
    private val shopId: Long,
    private val taxes: FeeRows<OrderTaxRecordEntity>?,
    private val additions: FeeRows<OrderAdditionalRecordEntity>?
) {
    /**
     * This is the same comparison that apply performs, but it only reads. It returns true if
     * either table's projected rows differ from the stored ones.
     */
    fun needsRepair(db: CoreRoomDatabase): Boolean =
        changedTaxes(db) != null || changedAdditions(db) != null

    @Suppress("DEPRECATION")
    fun applyInCurrentTransaction(db: CoreRoomDatabase) {
        // check throws IllegalStateException outside a transaction, so the deletes and inserts
        // below commit or roll back together with the order save.
        check(db.inTransaction()) {
            "后台费用明细必须随正式订单在同一事务保存"
        }
        // Every row of the order is deleted and the projection is reinserted, so rows missing from
        // a complete snapshot disappear. An empty projection just clears the table.
        changedTaxes(db)?.let { rows ->
            db.orderTaxRecordDao().deleteByOrderId(orderId, shopId)
            if (rows.isNotEmpty()) db.orderTaxRecordDao().insertAll(rows)
        }
        changedAdditions(db)?.let { rows ->
            db.orderAdditionalRecordDao().deleteByOrderId(orderId, shopId)
            if (rows.isNotEmpty()) db.orderAdditionalRecordDao().insertAll(rows)
        }
    }

    private fun changedTaxes(db: CoreRoomDatabase): List<OrderTaxRecordEntity>? {
        val incoming = taxes ?: return null
        return changedRows(
            db = db,
            table = "order_tax_record",
            incoming = incoming,
            old = db.orderTaxRecordDao().getByOrderId(orderId, shopId),
            id = { it.id },
            merge = OrderRemoteSnapshotItems::mergeTaxRecordLocalTime
        )
    }

    private fun changedAdditions(
        db: CoreRoomDatabase
    ): List<OrderAdditionalRecordEntity>? {
        val incoming = additions ?: return null
        return changedRows(
            db = db,
            table = "order_additional_record",
            incoming = incoming,
            old = db.orderAdditionalRecordDao().getByOrderId(orderId, shopId),
            id = { it.id },
            merge = OrderRemoteSnapshotItems::mergeAdditionalRecordLocalTime
        )
    }

    private fun <T> changedRows(
        db: CoreRoomDatabase,
        table: String,
        incoming: FeeRows<T>,
        old: List<T>,
        id: (T) -> Long?,
        merge: (T, T?) -> T
    ): List<T>? {
        val oldById = old.associateBy(id)
        var completeData = incoming.complete
        val validIncoming = incoming.rows.mapNotNull { row ->
            val sql = "SELECT order_id, dept_id FROM $table WHERE id = ?"
            // The id is looked up across the whole table, not just this order. A row already
            // stored under another order or shop, or with a null owner column, is rejected.
            // requireNotNull throws if a row has no id.
            val ownedByOtherOrder = db.query(sql, arrayOf(requireNotNull(id(row)))).use { cursor ->
                cursor.moveToFirst() &&
                    (cursor.isNull(0) || cursor.isNull(1) ||
                        cursor.getLong(0) != orderId || cursor.getLong(1) != shopId)
            }
            if (ownedByOtherOrder) {
                CoreLogger.e(
                    TAG,
                    "费用主键归属冲突 table=$table orderId=$orderId shopId=$shopId row=${JSON.toJSONString(row)}"
                )
                // Any rejected row makes the data count as incomplete, so stored rows that are not
                // in the snapshot survive.
                completeData = false
                null
            } else row
        }
        // Each incoming row is passed to merge together with the stored row that has the same id,
        // or null when it is new.
        val merged = validIncoming.map { merge(it, oldById[id(it)]) }
        // 快照不完整时保留本地中未被快照覆盖的行
        val projected = if (completeData) {
            merged
        } else {
            // For example, with stored ids {1,2,3} and an incomplete merged set {2,4}, the result
            // is stored rows 1 and 3 followed by merged rows 2 and 4.
            val keys = merged.map(id).toHashSet()
            old.filterNot { id(it) in keys } + merged
        }
        // The comparison is of id-to-row maps, so row order is ignored. A null result means no
        // write is needed.
        return projected.takeIf { rows -> rows.associateBy(id) != oldById }
    }

    /**
     * complete is false when at least one array item was skipped.
     */
    private data class FeeRows<T>(val rows: List<T>, val complete: Boolean)

    companion object {
        private const val TAG = "BackendOrderFees"

        fun parse(
            data: JSONObject,
            orderId: Long,
            shopId: Long
        ): BackendOrderFeeProjection {
            // A non-positive orderId or shopId throws IllegalArgumentException before anything is
            // parsed.
            require(orderId > 0 && shopId > 0)
            return BackendOrderFeeProjection(
                orderId = orderId,
                shopId = shopId,
                taxes = parseRows(
                    data, "taxRecords", orderId, shopId
                ) { row ->
                    OrderTaxRecordEntity(
                        id = row.positiveId("id"),
                        status = row.feeStatus(), orderId = orderId,
                        taxId = row.optionalId("taxId"),
                        taxName = row.getString("taxName"),
                        taxAmount = row.canonicalAmount("taxAmount"),
                        deptId = shopId,
                        createBy = row.getString("createBy"),
                        createTime = CoreTimeManager.utcDateTimeToStorage(
                            row.getString("createTime")
                        )
                    )
                },
                additions = parseRows(
                    data, "additionalRecords", orderId, shopId
                ) { row ->
                    OrderAdditionalRecordEntity(
                        id = row.positiveId("id"),
                        status = row.feeStatus(), orderId = orderId,
                        additionalId = row.optionalId("additionalId"),
                        additionalName = row.getString("additionalName"),
                        additionalAmount = row.canonicalAmount("additionalAmount"),
                        deptId = shopId,
                        createBy = row.getString("createBy"),
                        createTime = CoreTimeManager.utcDateTimeToStorage(
                            row.getString("createTime")
                        )
                    )
                }
            )
        }

        /**
         * 字段缺失或不是数组时返回 null；单条明细解析失败只跳过该条并将 complete 置为 false，
         * 主键重复的明细全部丢弃。
         */
        private fun <T> parseRows(
            data: JSONObject,
            field: String,
            orderId: Long,
            shopId: Long,
            decode: (JSONObject) -> T
        ): FeeRows<T>? {
            // A missing key or a JSON null gives null, which means the table is left alone.
            val array = data[field] ?: return null
            if (array !is JSONArray) {
                CoreLogger.e(
                    TAG,
                    "费用列表类型无效 field=$field orderId=$orderId shopId=$shopId data=$data"
                )
                return null
            }
            var complete = true
            val rowsById = linkedMapOf<Long, T>()
            val duplicateIds = hashSetOf<Long>()
            array.forEachIndexed { index, item ->
                try {
                    val row = item as? JSONObject
                        ?: throw IllegalStateException("费用明细不是对象 index=$index")
                    val rowId = row.positiveId("id")
                    // Each item must repeat the target orderId and deptId, or it is skipped.
                    require(row.positiveId("orderId") == orderId &&
                        row.positiveId("deptId") == shopId) {
                        "费用明细父订单或店铺不匹配 id=$rowId"
                    }
                    // The id is recorded before decoding. A second occurrence removes the row kept
                    // for the first and rejects itself, and later copies are rejected too, so no
                    // copy of a duplicated id survives.
                    if (!duplicateIds.add(rowId)) {
                        rowsById.remove(rowId)
                        throw IllegalStateException("费用明细主键重复 id=$rowId")
                    }
                    rowsById[rowId] = decode(row)
                } catch (throwable: Exception) {
                    // Cancellation is rethrown instead of being logged as a bad row.
                    if (throwable is CancellationException) throw throwable
                    CoreLogger.e(
                        TAG,
                        "费用明细未保存 field=$field index=$index orderId=$orderId shopId=$shopId data=$data",
                        throwable
                    )
                    complete = false
                }
            }
            return FeeRows(rowsById.values.toList(), complete)
        }

        /**
         * The value can be a number or a numeric string: "12" gives 12, while 0, -3, "1.5" or a
         * missing value throw.
         */
        private fun JSONObject.positiveId(field: String): Long =
            get(field)?.toString()?.toLongOrNull()?.takeIf { it > 0 }
                ?: throw IllegalArgumentException("费用明细缺少有效 $field")

        /**
         * An absent or null value gives null. A present value must pass positiveId.
         */
        private fun JSONObject.optionalId(field: String): Long? =
            if (get(field) == null) null else positiveId(field)

        /**
         * The scale is normalised so that equal amounts compare equal in the row diff. For
         * example, "100.00" becomes 1E+2 after stripTrailingZeros, then "100" as plain text, then
         * 100 with scale 0.
         */
        private fun JSONObject.canonicalAmount(field: String): BigDecimal? =
            getBigDecimal(field)?.stripTrailingZeros()
                ?.toPlainString()
                ?.let(::BigDecimal)

        /**
         * An absent status gives null. A non-Boolean value throws, and the row is skipped.
         */
        private fun JSONObject.feeStatus(): Boolean? =
            get("status")?.let { value ->
                require(value is Boolean) { "费用明细 status 类型无效" }
                value
            }
    }
}
