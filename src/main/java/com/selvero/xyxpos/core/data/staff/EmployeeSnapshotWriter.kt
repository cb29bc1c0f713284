/*
 * Applies an employee snapshot JSON to the local employee table of the token's shop. Every stage
 * runs through step, which logs any non-cancellation exception and adds it to failures instead of
 * rethrowing it. The flow is: purge rows held for other shops, upsert each valid employee, and
 * delete local rows missing from the snapshot only when nothing failed. rowCount counts rows
 * actually written or deleted, and completeSnapshot turns true only after a fully successful pass.
 */
package com.selvero.xyxpos.core.data.staff

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

class EmployeeSnapshotWriter(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
) {
    /**
     * Holds every exception caught by step, in the order it occurred. A non-empty list blocks the
     * deletion pass.
     */
    val failures = mutableListOf<Exception>()
    var rowCount = 0
        private set
    var completeSnapshot = false
        private set

    fun step(
        context: String,
        action: () -> Unit,
    ) {
        try {
            ShopDataScope.withUnchanged(token, action)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "EmployeeInfoManager",
                "员工快照失败 shopId=${token.shopId} $context",
                error,
            )
            // 记录失败后不再清理旧缓存，避免误删未验证的数据。
            ShopDataScope.requireUnchanged(token)
            failures += error
        }
    }

    fun apply(
        body: JSONObject,
        decode: (JSONObject) -> EmployeeUserEntity,
    ) {
        // This outer step also catches structural errors, such as a missing employees array. Those
        // leave completeSnapshot false.
        step("raw=$body") {
            val employees =
                body["employees"] as? JSONArray
                    ?: error("员工快照缺少合法 employees 数组")
            database.runInTransaction {
                val foreignRows = database.employeeUserDao().getForeignShopRows(token.shopId)
                if (foreignRows.isNotEmpty()) {
                    CoreLogger.w(
                        "EmployeeInfoManager",
                        "清理非本店员工缓存 shopId=${token.shopId} rows=${JSON.toJSONString(foreignRows)}",
                    )
                    database.employeeUserDao().deleteForeignShopRows(token.shopId)
                }
                ShopDataScope.requireUnchanged(token)
            }
            // Keeps one entry per array element. The entry is null when the element is not an
            // object or has no parsable userId.
            val snapshotIds = employees.map { employeeValue ->
                (employeeValue as? JSONObject)?.get("userId")?.toString()?.toLongOrNull()
            }
            // For example, ids [5, 7, 5] give duplicateIds {5}. Both rows with 5 are then rejected
            // below, and only 7 is saved.
            val duplicateIds = snapshotIds
                .filterNotNull()
                .groupingBy { it }
                .eachCount()
                .filterValues { it > 1 }
                .keys

            employees.forEach { employeeValue ->
                step("raw=${JSON.toJSONString(employeeValue)}") {
                    val item = employeeValue as? JSONObject ?: error("员工行不是对象")
                    val userId = item["userId"]?.toString()?.toLongOrNull()
                    // Ids of zero or less are rejected along with missing and duplicate ones.
                    if (userId == null || userId <= 0L || userId in duplicateIds) {
                        throw IllegalArgumentException("员工身份缺失、非法或重复 userId=${item["userId"]}")
                    }
                    val entity = decode(item)
                    // The decoder must return the same userId and the token's shopId.
                    require(entity.userId == userId && entity.shopId == token.shopId) {
                        "员工解析身份不一致 userId=$userId"
                    }
                    var changed = false
                    database.runInTransaction {
                        val current = database.employeeUserDao().getById(userId, token.shopId)
                        // A row is written only when it differs from the stored one, so
                        // re-applying an identical snapshot adds 0 to rowCount.
                        if (current != entity) {
                            database.employeeUserDao().insert(entity)
                            changed = true
                        }
                        ShopDataScope.requireUnchanged(token)
                    }
                    if (changed) rowCount += 1
                }
            }

            if (failures.isEmpty()) {
                // Rows whose userId is absent from the snapshot are deleted. This pass is reached
                // only when no element failed.
                val keepIds = snapshotIds.filterNotNull().toSet()
                val deletions = database.employeeUserDao().getAll(token.shopId)
                    .filter { it.userId !in keepIds }
                deletions.forEach { employee ->
                    step("delete employee=${JSON.toJSONString(employee)}") {
                        database.runInTransaction {
                            database.employeeUserDao().delete(employee)
                            ShopDataScope.requireUnchanged(token)
                        }
                        rowCount += 1
                    }
                }
                // 仅当全部步骤都成功时才视为完整快照。
                completeSnapshot = failures.isEmpty()
            }
        }
    }
}
