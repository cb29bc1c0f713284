/*
 * Writes shop settings from a server snapshot into local tables, one table per call to rows, and
 * keeps a running list of failures and a count of changed rows. Every table and row is wrapped so
 * that one failure is logged and recorded without stopping the rest. The shop scope token is
 * checked around every action and database transaction. Stale local rows are deleted, and the
 * committed callback runs, only when the table being processed added no new failures. The writer
 * is meant for a single snapshot.
 */
package com.selvero.xyxpos.core.data.shop

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal class ShopSettingSnapshotWriter(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken
) {
    /**
     * Collects errors from every step, row and id group of this writer, including errors from
     * earlier tables.
     */
    val failures = mutableListOf<Exception>()
    private var rows = 0

    val rowCount: Int
        get() = rows

    fun step(
        name: String,
        action: () -> Unit
    ) {
        // The token is checked both before and after the action, so a scope change during the
        // action is caught within the same step.
        try {
            ShopDataScope.requireUnchanged(token)
            action()
            ShopDataScope.requireUnchanged(token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed(name, error)
        }
    }

    private fun failed(context: String, error: Exception) {
        failures += error
        CoreLogger.e(
            "ShopContext",
            "shop settings apply failed shopId=${token.shopId} $context",
            error
        )
        // The token is checked again after logging, so a scope change is not hidden as an ordinary
        // row failure.
        ShopDataScope.requireUnchanged(token)
    }

    fun <T : Any> rows(
        table: String,
        raw: () -> JSONArray?,
        parse: (JSONObject) -> T?,
        id: (T) -> Long,
        local: () -> List<T>,
        insert: (List<T>) -> Unit,
        delete: (List<T>) -> Unit,
        prepare: (List<T>) -> Unit = {},
        committed: (List<T>) -> Unit = {}
    ) {
        step(table) {
            // The table name is later put straight into the SQL text, so only the names listed
            // here are accepted.
            require(table in TABLES) { "非法店铺配置表 $table" }
            // A missing key skips the table entirely. An empty array instead makes every local row
            // stale.
            val array = raw() ?: return@step
            // This saves the failure count for this table alone. For example, if it is 2 and row 3
            // fails to parse, the count becomes 3, and the deletions and committed are skipped.
            val errors = failures.size
            val parsed = array.mapIndexedNotNull { index, item ->
                try {
                    val row = item as? JSONObject ?: error("店铺配置行不是对象")
                    val value = requireNotNull(parse(row)) { "店铺配置行缺少有效身份" }
                    require(id(value) > 0) { "店铺配置主键无效" }
                    value
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failed("table=$table index=$index raw=${JSON.toJSONString(item)}", error)
                    null
                }
            }

            val oldActive = local().associateBy { id(it) }
            // If an id appears twice, that id is reported and none of its copies is written.
            parsed.groupBy { id(it) }.forEach { (key, group) ->
                try {
                    require(group.size == 1) { "店铺配置存在重复主键 id=$key" }
                    val value = group.single()
                    prepare(listOf(value))
                    // Data-class equality skips rows that have not changed, so they add nothing to
                    // rowCount.
                    if (oldActive[key] != value) {
                        ShopDataScope.withUnchanged(token) {
                            database.runInTransaction {
                                ShopDataScope.requireUnchanged(token)
                                // A local row with this id must not belong to another shop.
                                if (table != "shop_info") {
                                    // For example, shop_note reads dept_id and shop_stall reads
                                    // deptId. The check passes when no local row has this id and
                                    // fails when the row's shop column is null or holds another
                                    // shop.
                                    val column = if (table != "shop_note" && table != "mem_recharge_setting")
                                        "deptId" else "dept_id"
                                    database.openHelper.readableDatabase
                                        .query("SELECT `$column` FROM `$table` WHERE id = ?", arrayOf<Any?>(key))
                                        .use { cursor ->
                                            require(
                                                !(cursor.moveToFirst() &&
                                                    (cursor.isNull(0) || cursor.getLong(0) != token.shopId))
                                            ) { "店铺配置本地主键属于其它店铺 table=$table id=$key" }
                                        }
                                }
                                insert(listOf(value))
                                ShopDataScope.requireUnchanged(token)
                            }
                        }
                        rows++
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failed("table=$table id=$key rows=${JSON.toJSONString(group)}", error)
                }
            }

            if (failures.size == errors) {
                // Ids that failed to parse never reach this point, because any failure blocks the
                // deletions.
                val rawIds = parsed.map(id).toSet()
                oldActive.values.filter { id(it) !in rawIds }.takeIf { it.isNotEmpty() }?.let { stale ->
                    ShopDataScope.withUnchanged(token) {
                        database.runInTransaction {
                            ShopDataScope.requireUnchanged(token)
                            delete(stale)
                            ShopDataScope.requireUnchanged(token)
                        }
                    }
                    // Deleted rows count toward rowCount as well as inserted ones.
                    rows += stale.size
                }
                ShopDataScope.withUnchanged(token) {
                    // Receives every parsed row, including the unchanged ones.
                    committed(parsed)
                }
            }
        }
    }

    private companion object {
        val TABLES = setOf(
            "shop_info",
            "shop_additional_fee",
            "shop_erase_config",
            "shop_payee_bill",
            "shop_scan_config",
            "shop_service_fee",
            "shop_stall",
            "shop_tax_fee",
            "shop_cash_denomination",
            "shop_note",
            "mem_recharge_setting"
        )
    }
}
