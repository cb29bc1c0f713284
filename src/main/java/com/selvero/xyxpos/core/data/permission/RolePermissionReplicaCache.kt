/*
 * Chooses which cached role-permission rows of one shop to keep when a new batch of rows for that
 * shop arrives.
 */
package com.selvero.xyxpos.core.data.permission

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity

internal fun retainedRolePermissionCacheRows(
    shopId: Long,
    current: List<CoreKeyValueEntity>,
    incoming: List<CoreKeyValueEntity>,
): List<CoreKeyValueEntity> {
    require(shopId > 0)
    val prefix = "pos.role_permission.$shopId."
    val confirmedListKey = "${prefix}confirmed_list"
    // Rows from another shop's key namespace make the call throw.
    require((current + incoming).all { it.key.startsWith(prefix) })
    val incomingKeys = incoming.mapTo(HashSet()) { it.key }
    // The confirmed list must be a JSON array of positive role ids, or this throws; for shop 5 and
    // list [3], current row ...5.3 stays and ...5.4 goes.
    val backendRoleIds = incoming.firstOrNull { it.key == confirmedListKey }?.let { row ->
        requireNotNull(JSON.parseArray(row.value)).mapTo(HashSet()) { value ->
            requireNotNull(value?.toString()?.toLongOrNull()?.takeIf { it > 0 })
        }
    }
    // Keep current rows not replaced by incoming ones; when a confirmed role list arrives, only roles in it survive.
    return current.filter { row ->
        row.key !in incomingKeys && (backendRoleIds == null || row.key.removePrefix(prefix).toLongOrNull() in backendRoleIds)
    }
}
