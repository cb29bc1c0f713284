/*
 * Keeps a per-shop, per-shift snapshot version, made of a term string plus a sequence, as JSON in
 * the core key-value table. Each call resolves the current term through
 * ShopDataScope.requireUnchanged and the settable currentTerm hook, failing when the term is null
 * or blank. It then checks that this term equals the one in hand. next bumps the sequence within a
 * term, isAlreadyAccepted compares an incoming version against the stored one, and record
 * overwrites the stored one.
 */
package com.selvero.xyxpos.core.data.handover

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object ShiftSnapshotVersions {
    @Volatile var currentTerm: ((ShopDataScopeToken) -> String?)? = null
    internal fun requireTerm(token: ShopDataScopeToken): String {
        ShopDataScope.requireUnchanged(token)
        return currentTerm?.invoke(token)?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    }

    internal fun next(
        database: CoreRoomDatabase,
        shiftId: String,
        token: ShopDataScopeToken,
        term: String
    ): JSONObject {
        check(requireTerm(token) == term) { "MASTER_CHANGED" }
        val dao = database.coreKeyValueDao()
        val key = key(token.shopId, shiftId)
        val current = dao.getByKey(key)?.value?.let { JSON.parseObject(it) }
        // A stored version from another term is ignored, so with stored term A and sequence 5, a
        // call for term B yields sequence 1. The check below keeps the increment from overflowing.
        val sequence = if (current?.getString("term") == term) current.getLongValue("sequence") else 0L
        check(sequence >= 0L && sequence < Long.MAX_VALUE) { "SHIFT_SNAPSHOT_SEQUENCE_INVALID" }
        return JSONObject().fluentPut("term", term).fluentPut("sequence", sequence + 1L)
            .also { dao.insertOrReplace(CoreKeyValueEntity(key, it.toJSONString())) }
    }

    internal fun isAlreadyAccepted(
        database: CoreRoomDatabase,
        shiftId: String,
        token: ShopDataScopeToken,
        version: JSONObject
    ): Boolean {
        val term = version.getString("term")
        require(!term.isNullOrBlank() && version.getLongValue("sequence") > 0L) { "SHIFT_SNAPSHOT_VERSION_INVALID" }
        check(requireTerm(token) == term) { "MASTER_CHANGED" }
        val current = database.coreKeyValueDao().getByKey(key(token.shopId, shiftId))?.value?.let { JSON.parseObject(it) }
        // True only when the stored term matches and its sequence is at least the incoming one:
        // stored 3 accepts 2 or 3, not 4.
        return current?.getString("term") == term && current.getLongValue("sequence") >= version.getLongValue("sequence")
    }

    internal fun record(
        database: CoreRoomDatabase,
        shiftId: String,
        token: ShopDataScopeToken,
        version: JSONObject
    ) {
        check(requireTerm(token) == version.getString("term")) { "MASTER_CHANGED" }
        database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(key(token.shopId, shiftId), version.toJSONString()))
    }

    private fun key(shopId: Long, shiftId: String): String =
        "pos.shift.snapshot_version.$shopId.$shiftId"
}
