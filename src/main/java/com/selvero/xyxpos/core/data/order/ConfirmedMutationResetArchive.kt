/*
 * Moves a shop's pending confirmed-mutation plans and queued offline business requests into
 * archive rows for one reset, and returns the rows it retired. Each row is written under an
 * archive key derived from the reset ID and its source key, then deleted only if its value is
 * unchanged.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity

import java.util.UUID

fun archiveConfirmedMutationsForReset(
    store: CoreKeyValueDao,
    shopId: Long,
    resetId: String,
    shouldRetire: (CoreKeyValueEntity) -> Boolean = { true }
): List<CoreKeyValueEntity> {
    require(shopId > 0 && resetId.isNotBlank())
    val pendingPrefix = "pending_confirmed_mutation:$shopId"
    // The prefix alone would also match shop 12 when shopId is 1, so only the exact key or keys
    // continuing with a colon are kept.
    val activeRows = store.getByKeyPrefix(pendingPrefix).filter { row ->
        row.key == pendingPrefix || row.key.startsWith("$pendingPrefix:")
    }
    val queuedRows = store.getByKeyPrefix("offline_business_request:$shopId:")
    return (activeRows + queuedRows).filter(shouldRetire).onEach { row ->
        val archiveKey = "archived_confirmed_mutation:$shopId:${
            UUID.nameUUIDFromBytes("$resetId\u0000${row.key}".toByteArray(Charsets.UTF_8))
        }"
        val archived = CoreKeyValueEntity(key = archiveKey, value = JSONObject().apply {
            this["shopId"] = shopId
            this["resetId"] = resetId
            this["sourceKey"] = row.key
            this["rawPlan"] = row.value
        }.toJSONString())
        val existing = store.getByKey(archived.key)
        // An identical existing archive is accepted, so a repeated reset can proceed; a different
        // value under that key throws IllegalStateException.
        check(existing == null || existing.value == archived.value) {
            "重置归档身份冲突 key=${archived.key}"
        }
        // The archive is written before the source row is deleted.
        store.insertOrReplace(archived)
        // Deletion also matches on value, so a plan changed since it was read deletes 0 rows and
        // the check throws.
        check(store.deleteByKeyAndValue(row.key, row.value) == 1) {
            "重置期间待确认计划发生变化 key=${row.key}"
        }
    }
}
