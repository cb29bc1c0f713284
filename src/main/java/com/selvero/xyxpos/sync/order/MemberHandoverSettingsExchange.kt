/*
 * Carries the handover settings between a member device and the shop leader as a request and reply
 * over business messages. The member registers a Pending entry under a fresh request id, sends the
 * request to the leader, and suspends until handleResult completes that entry's deferred or 30
 * seconds pass. The leader's handleRequest saves the setting and replies with either the saved
 * snapshot or the error message. The member's finally block removes the entry, while reset fails
 * every waiting entry and clears the map.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopTableClearSettingsSnapshot
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.ReceivedRequestBudget
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 交班口径配置的请求与应答交换：从机向门店主机请求，主机保存后回传快照。
 */
internal object MemberHandoverSettingsExchange {
    suspend fun request(
        included: Boolean,
        origin: ShopSettingsOrigin,
        applySnapshot: (ShopTableClearSettingsSnapshot) -> Unit,
        send: suspend (BusinessMessageType, String, String, String) -> Unit
    ) {
        origin.requireCurrent()
        val token = origin.token
        val leader = origin.leader
        val requestId = UUID.randomUUID().toString()
        // The entry is stored before sending, so a reply that arrives before await still finds its
        // deferred in the map.
        val waiting = Pending(origin, CompletableDeferred())
        pending[requestId] = waiting
        var response: String? = null
        try {
            // A null result from the timeout becomes a SocketTimeoutException.
            val result = withTimeoutOrNull(30_000L) {
                val body = JSONObject().apply {
                    put("requestId", requestId)
                    put("shopId", token.shopId)
                    put("included", included)
                }.toJSONString()
                send(BusinessMessageType.MEMBER_HANDOVER_SETTING_REQUEST, body, leader, requestId)
                waiting.reply.await()
            } ?: throw SocketTimeoutException("member handover settings timed out requestId=$requestId")
            // The raw reply is kept only so the failure log can show it.
            response = result.toJSONString()
            origin.requireCurrent()
            check(result.getLongValue("shopId") == token.shopId)
            if (result.getBoolean("success") != true) {
                throw IOException(result.getString("error"))
            }
            val snapshot = TableClearSettingsSync.decode(requireNotNull(result.getJSONObject("snapshot")).toJSONString())
            // The snapshot must be for this shop, must come from the leader the request was sent
            // to, and must carry the current fence lease id as its term.
            require(snapshot.shopId == token.shopId && snapshot.sourceSn == leader && snapshot.term == origin.fence.leaseId)
            applySnapshot(snapshot)
        } catch (e: Exception) {
            val fence = origin.fence
            CoreLogger.e(
                "MemberHandoverSettings",
                "交班口径请求未完成 requestId=$requestId included=$included token=$token fence=$fence response=$response",
                e
            )
            throw e
        } finally {
            // The two-argument remove deletes the entry only while the id still maps to this
            // Pending, so an entry already replaced is kept.
            pending.remove(requestId, waiting)
        }
    }

    suspend fun handleRequest(
        message: BusinessMessage,
        origin: ShopSettingsOrigin,
        save: suspend (Boolean) -> ShopTableClearSettingsSnapshot,
        send: suspend (BusinessMessageType, String, String, String) -> Unit
    ) {
        origin.requireCurrent()
        val token = origin.token
        require(message.shopId == token.shopId)
        val request = JSON.parseObject(message.body)
        require(request.getLongValue("shopId") == token.shopId)
        val requestId = requireNotNull(request.getString("requestId"))
        require(requestId.isNotBlank())
        val result = JSONObject()
            .fluentPut("requestId", requestId)
            .fluentPut("shopId", token.shopId)
        val budget = ReceivedRequestBudget(message)
        try {
            // The received request's budget is checked before anything is saved.
            budget.requireActive()
            val included = requireNotNull(request.getBoolean("included"))
            val snapshot = save(included)
            result["success"] = true
            result["snapshot"] = JSON.toJSON(snapshot)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "MemberHandoverSettings",
                "门店交班配置修改失败 source=${message.sourceSn} body=${message.body}",
                e
            )
            // The error text sent here is what the requester throws as an IOException.
            result["success"] = false
            result["error"] = e.message
        }
        // The origin is checked again because save may have suspended while the context changed.
        origin.requireCurrent()
        send(
            BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT,
            result.toJSONString(),
            message.sourceSn,
            requestId
        )
    }

    fun handleResult(message: BusinessMessage) {
        val result = JSON.parseObject(message.body)
        // Replies with an unknown or finished request id are dropped, and the sender is checked
        // against the stored origin before the waiter resumes.
        pending[result.getString("requestId")]?.let { pending ->
            pending.origin.requireReceived(message)
            pending.reply.complete(result)
        }
    }

    fun reset() {
        // Each waiting request resumes with an IOException, which request logs and rethrows.
        pending.values.forEach { it.reply.completeExceptionally(IOException("member handover sync context changed")) }
        pending.clear()
    }

    private data class Pending(
        val origin: ShopSettingsOrigin,
        val reply: CompletableDeferred<JSONObject>
    )

    private val pending = ConcurrentHashMap<String, Pending>()
}
