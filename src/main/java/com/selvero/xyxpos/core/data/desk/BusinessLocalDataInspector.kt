/*
 * Reports whether the token's shop has local business data, meaning desk records, orders,
 * inventory, upload tasks, desks still in use, or a table status snapshot key. The shop scope is
 * re-checked after each read, so a result from a changed scope throws instead of returning.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersions
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object BusinessLocalDataInspector {
    fun hasLocalBusinessData(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ): Boolean {
        // The deptId that binds every query comes from the token check itself.
        val deptId = ShopDataScope.requireUnchanged(token)
        val db = database.openHelper.readableDatabase
        ShopDataScope.requireUnchanged(token)
        val queries = listOf(
            "SELECT 1 FROM `desk_record` WHERE `deptId` = ? LIMIT 1",
            "SELECT 1 FROM `order_info` WHERE `dept_id` = ? LIMIT 1",
            "SELECT 1 FROM `goods_inventory` WHERE `dept_id` = ? LIMIT 1",
            "SELECT 1 FROM `order_process_upload_task` WHERE `dept_id` = ? LIMIT 1",
            "SELECT 1 FROM `desk_info` WHERE `deptId` = ? AND `useStatus` IN ('USING','DINING','TO_BE_CLEANED') LIMIT 1",
        )
        // any stops at the first query that returns a row; LIMIT 1 plus moveToFirst makes each
        // check an existence test.
        if (queries.any { sql ->
                db.query(sql, arrayOf(deptId)).use { it.moveToFirst() }
            }
        ) {
            ShopDataScope.requireUnchanged(token)
            return true
        }
        // instr(key, ?) = 1 means the key starts with the prefix: with prefix "ab", key "abc"
        // gives 1 and matches, while "xab" gives 2 and does not.
        val hasSnapshot = db.query(
            "SELECT 1 FROM core_key_value WHERE instr(key, ?) = 1 LIMIT 1",
            arrayOf(TableStatusSnapshotVersions.prefix(deptId)),
        ).use { it.moveToFirst() }
        ShopDataScope.requireUnchanged(token)
        return hasSnapshot
    }
}
