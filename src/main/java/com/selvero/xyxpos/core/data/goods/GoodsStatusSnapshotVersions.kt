/*
 * Keeps per-shop idempotency watermarks (a term plus a sequence) for goods-status snapshots in the
 * core key-value table, and stores no goods data itself. next() allocates the next sequence within
 * the live term and records that version for each given item. isAlreadyAccepted/record and
 * absentAtOrAfter/recordAbsence compare an incoming version with the stored watermark of one
 * target or absence key, and only move it forward. The live term comes from the currentTerm hook,
 * so that hook must be installed before any other call.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 已接受的商品状态快照版本。
 *
 * 维护说明：
 * 1. 同一个 term 内仅接受 sequence 变大的状态，旧快照到达时只能保持当前值；
 * 2. 只保存幂等水位，不保存商品业务数据。
 */
object GoodsStatusSnapshotVersions {

    /**
     * Volatile so a hook installed on one thread is seen by the others; a null hook or a blank
     * result counts as no term.
     */
    @Volatile
    var currentTerm: ((ShopDataScopeToken) -> String?)? = null

    /**
     * The shop scope is checked before the hook is asked; a null hook, a null result and a blank
     * string all end in MASTER_UNAVAILABLE.
     */
    fun requireTerm(token: ShopDataScopeToken): String {
        ShopDataScope.requireUnchanged(token)
        return currentTerm?.invoke(token)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    }

    fun next(
        items: List<GoodsStatusChangedItem>,
        token: ShopDataScopeToken,
        term: String,
    ): GoodsStatusSnapshotVersion {
        val currentTerm = requireTerm(token)
        if (currentTerm != term) throw IllegalStateException("MASTER_CHANGED")
        val dao = CoreDatabaseManager.database.coreKeyValueDao()
        // The shop-wide counter key; the per-target watermarks use key(), which adds the target
        // type and id.
        val key = "goods_status_snapshot:${token.shopId}:sequence"
        // 存储的序号属于其它 term 时从 0 重新计数
        val sequence = dao.getByKey(key)?.value
            ?.let(::decode)
            ?.takeIf { it.term == term }
            ?.sequence
            ?: 0L
        // Guards the +1 below against overflow. For example, stored (T, 7) with term T gives 8,
        // while stored (S, 9) with term T restarts and gives 1.
        if (sequence < 0L || sequence >= Long.MAX_VALUE) {
            throw IllegalStateException("GOODS_STATUS_SEQUENCE_INVALID")
        }
        val version = GoodsStatusSnapshotVersion(
            term = term,
            sequence = sequence + 1L,
        )
        // The counter is persisted before the items are recorded, so the next call continues from
        // this value.
        dao.insertOrReplace(
            CoreKeyValueEntity(
                key = key,
                value = JSON.toJSONString(version),
            ),
        )
        items.forEach { item ->
            record(item, token, version)
        }
        return version
    }

    /**
     * Rejects malformed versions first, then any version whose term is not the live term, so a
     * version from an earlier term is refused rather than compared.
     */
    fun validate(token: ShopDataScopeToken, version: GoodsStatusSnapshotVersion) {
        if (version.term.isBlank() || version.sequence <= 0L) {
            throw IllegalArgumentException("GOODS_STATUS_VERSION_INVALID")
        }
        if (requireTerm(token) != version.term) {
            throw IllegalStateException("MASTER_CHANGED")
        }
    }

    fun isAlreadyAccepted(
        item: GoodsStatusChangedItem,
        token: ShopDataScopeToken,
        version: GoodsStatusSnapshotVersion,
    ): Boolean {
        validate(token, version)
        val current = CoreDatabaseManager.database.coreKeyValueDao()
            .getByKey(key(item, token))
            ?.value
            ?.let(::decode)
        // True only for the same term with a stored sequence at least as high; nothing stored
        // gives false. Stored (T, 5) accepts (T, 4) and (T, 5) but not (T, 6); stored (S, 9) never
        // matches a version from term T.
        return current?.term == version.term && current.sequence >= version.sequence
    }

    fun record(
        item: GoodsStatusChangedItem,
        token: ShopDataScopeToken,
        version: GoodsStatusSnapshotVersion,
    ) {
        // Writes only when the version is newer or from another term, so within one term the
        // watermark never goes backwards.
        if (!isAlreadyAccepted(item, token, version)) {
            CoreDatabaseManager.database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(
                    key = key(item, token),
                    value = JSON.toJSONString(version),
                ),
            )
        }
    }

    /**
     * Same comparison as isAlreadyAccepted, but against the absence watermark of a target type,
     * optionally narrowed to one goods id.
     */
    fun absentAtOrAfter(
        type: GoodsStatusTargetType,
        token: ShopDataScopeToken,
        version: GoodsStatusSnapshotVersion,
        goodsId: Long? = null,
    ): Boolean {
        validate(token, version)
        val current = CoreDatabaseManager.database.coreKeyValueDao()
            .getByKey(absenceKey(type, token, goodsId))
            ?.value
            ?.let(::decode)
        return current?.term == version.term && current.sequence >= version.sequence
    }

    fun recordAbsence(
        type: GoodsStatusTargetType,
        token: ShopDataScopeToken,
        version: GoodsStatusSnapshotVersion,
        goodsId: Long? = null,
    ) {
        if (!absentAtOrAfter(type, token, version, goodsId)) {
            CoreDatabaseManager.database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(
                    key = absenceKey(type, token, goodsId),
                    value = JSON.toJSONString(version),
                ),
            )
        }
    }

    private fun absenceKey(
        type: GoodsStatusTargetType,
        token: ShopDataScopeToken,
        goodsId: Long?,
    ): String {
        // A null goodsId gives the type-wide key; type GOODS with goodsId 42 ends in
        // ":absent:GOODS:goods:42".
        val scope = goodsId?.let { ":goods:$it" }.orEmpty()
        return "goods_status_snapshot:${token.shopId}:absent:${type.name}$scope"
    }

    private fun key(
        item: GoodsStatusChangedItem,
        token: ShopDataScopeToken,
    ): String = "goods_status_snapshot:${token.shopId}:${item.targetType.name}:${item.targetId}"

    /**
     * A stored value with a blank term or a sequence of 0 or less throws instead of being read as
     * absent. fastjson's getLongValue yields 0 for a missing field, so a missing sequence also
     * throws.
     */
    private fun decode(raw: String): GoodsStatusSnapshotVersion {
        val json = JSON.parseObject(raw)
        val version = GoodsStatusSnapshotVersion(
            term = json.getString("term"),
            sequence = json.getLongValue("sequence"),
        )
        if (version.term.isBlank() || version.sequence <= 0L) {
            throw IllegalArgumentException("GOODS_STATUS_VERSION_INVALID")
        }
        return version
    }
}
