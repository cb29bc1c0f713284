/*
 * Keeps a durable list of payment sessions that still need to be released, stored as rows in the
 * key-value table. enqueue writes one row per order and session under a prefix scoped to the shop
 * and the current sync environment. attempt checks a row against the token, the device serial and
 * the environment, then calls the caller's release function, and deletes the row only when that
 * function returns true. recover takes every row under the token's prefix and runs attempt on each
 * one, so a row stays queued until some release is accepted.
 */
package com.selvero.xyxpos.sync.payment

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * 支付租约释放待办。每行以门店与同步环境为前缀保存在键值表中，
 * 内容为 {shopId, orderId, sessionId, sourceSn, environment}，不保存支付密钥。
 */
internal object OrderPaymentSessionReleaseQueue {
    /**
     * The trailing dot keeps shop 1's prefix "...v1.1.<env>." from matching keys of shop 12.
     * Because the environment is part of the prefix, rows written under one environment are never
     * listed under another.
     */
    private fun prefix(shopId: Long): String =
        "order.payment.release.v1.$shopId.${CoreSyncEnvironment.current}."

    fun enqueue(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        sessionId: String,
        sourceSn: String,
    ): CoreKeyValueEntity {
        require(orderId > 0L && sessionId.isNotBlank() && sourceSn.isNotBlank())
        val row = CoreKeyValueEntity(
            key = prefix(token.shopId) + orderId + "." + sessionId,
            value = JSONObject().apply {
                put("shopId", token.shopId)
                put("orderId", orderId)
                put("sessionId", sessionId)
                put("sourceSn", sourceSn)
                put("environment", CoreSyncEnvironment.current)
            }.toJSONString(),
        )
        // Enqueuing the same order and session again with the same payload does nothing. A
        // different payload under the same key, such as another sourceSn, throws rather than
        // overwriting the row.
        ShopScopedDatabaseTransaction.run(database, token, {}) {
            val existing = database.coreKeyValueDao().getByKey(row.key)
            require(existing == null || existing.value == row.value) {
                "支付释放身份冲突 existing=$existing incoming=$row"
            }
            if (existing == null) database.coreKeyValueDao().insertOrReplace(row)
        }
        // The row is returned even when it was already stored, so the caller can pass it straight
        // to attempt.
        return row
    }

    /** release 返回 true 时删除该行；payload 与 token、sourceSn、同步环境或 key 不一致时抛出。 */
    suspend fun attempt(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        row: CoreKeyValueEntity,
        sourceSn: String,
        release: suspend (orderId: Long, sessionId: String) -> Boolean,
    ): Boolean {
        ShopDataScope.requireUnchanged(token)
        val payload = JSONObject.parseObject(row.value)
        val orderId = payload.getLongValue("orderId")
        val sessionId = requireNotNull(payload.getString("sessionId"))
        // The key is rebuilt from the payload and must equal row.key. For example, a row whose key
        // names session "a" while its payload names "b" is rejected before release runs.
        require(payload.getLongValue("shopId") == token.shopId &&
            payload.getString("sourceSn") == sourceSn &&
            payload.getString("environment") == CoreSyncEnvironment.current &&
            orderId > 0L &&
            sessionId.isNotBlank() &&
            row.key == prefix(token.shopId) + orderId + "." + sessionId
        )
        val accepted = release(orderId, sessionId)
        if (!accepted) return false
        ShopScopedDatabaseTransaction.run(database, token, {}) {
            // The row is deleted only if its value still matches, so a row rewritten in the
            // meantime is left in place.
            database.coreKeyValueDao().deleteByKeyAndValue(row.key, row.value)
        }
        return true
    }

    /**
     * 只按 token 前缀读快照；每一行执行前都重新校验。某行失败只记录日志，不影响其余行；
     * 取消会继续向上抛出。
     */
    suspend fun recover(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        sourceSn: String,
        validate: () -> Unit,
        release: suspend (orderId: Long, sessionId: String) -> Boolean,
    ) {
        validate()
        ShopDataScope.requireUnchanged(token)
        // The prefix query is read once. Rows enqueued while this loop runs wait for a later
        // recover.
        database.coreKeyValueDao().getByKeyPrefix(prefix(token.shopId)).forEach { row ->
            validate()
            runCatching {
                attempt(database, token, row, sourceSn) { orderId, sessionId ->
                    validate()
                    release(orderId, sessionId).also { validate() }
                }
            }.onFailure { error ->
                if (error is CancellationException || error !is Exception) throw error
                CoreLogger.e("PaymentSessionRelease", "支付释放待办本轮失败，保留原身份等待后续恢复 token=$token row=$row", error)
            }.onSuccess { accepted ->
                if (!accepted) {
                    CoreLogger.w("PaymentSessionRelease", "支付释放待办尚未完成 token=$token row=$row")
                }
            }
        }
    }
}
