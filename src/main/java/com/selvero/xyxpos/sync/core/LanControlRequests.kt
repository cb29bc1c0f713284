/*
 * Carries request/response control calls over the master-slave sync channel as COMMAND payloads
 * whose body is a fixed prefix followed by a JSON envelope of id, action, reply flag and body.
 * request sends an envelope and parks a CompletableDeferred in a shared pending map under a random
 * UUID. It then waits until receive sees a reply with that id and completes it. receive also
 * answers incoming requests: it runs the supplied handler on a background scope and sends back an
 * envelope holding either data or error. Both sides re-run a validate callback between steps, so a
 * failed check or a cancelled caller stops the exchange.
 */
package com.selvero.xyxpos.sync.core

import android.os.SystemClock
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.payment.OnlinePaymentUnavailableException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** 主从之间同步消息上的管理请求/响应。 */
object LanControlRequests {
    /**
     * receive returns false for COMMAND bodies without this prefix, leaving them to other
     * consumers.
     */
    private const val PREFIX = "pos_control_v1:"
    /**
     * SupervisorJob keeps one failed handler coroutine from cancelling the other handlers running
     * on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("LanControlRequests"))
    /**
     * request adds and removes entries, and receive reads them for replies, possibly from another
     * thread.
     */
    private val pending = ConcurrentHashMap<String, Pending>()

    /**
     * manager, peer, shopId and action are kept so that a reply is accepted only when all of them
     * match the original request.
     */
    private data class Pending(
        val manager: MasterSlaveSyncManager,
        val peer: String,
        val shopId: Long,
        val action: String,
        val validate: () -> Unit,
        val result: CompletableDeferred<JSONObject>,
    )

    /**
     * Sends action and body to peer and returns the data object of its reply. It throws when the
     * peer is unreachable, the time runs out, the reply carries an error or validation fails. One
     * absolute deadline covers both sending and waiting: with 15000 ms and 4000 ms spent sending,
     * 11000 ms remain for the reply.
     */
    suspend fun request(
        manager: MasterSlaveSyncManager,
        peer: String,
        action: String,
        body: JSONObject,
        validate: () -> Unit,
        timeoutMillis: Long = 15_000,
    ): JSONObject {
        require(timeoutMillis > 0)
        val callerContext = currentCoroutineContext()
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        // Checks that the caller is still active, runs validate, and throws a timeout once the
        // deadline has passed. It is also handed to the send call and stored in Pending, so the
        // reply path checks it again.
        fun validateRequest() {
            callerContext.ensureActive()
            validate()
            remainingMs(deadline, peer, action, timeoutMillis)
        }
        validateRequest()
        // Throws if the manager has no role decision yet.
        val shopId = requireNotNull(manager.latestRoleDecision).localProfile.shopId
        val id = UUID.randomUUID().toString()
        val request = Pending(manager, peer, shopId, action, ::validateRequest, CompletableDeferred())
        // The entry is registered before sending, so a fast reply already finds it.
        pending[id] = request
        try {
            CoreLogger.i("LanControlRequests", "管理请求发送 id=$id peer=$peer shopId=$shopId action=$action body=$body")
            validateRequest()
            if (!manager.sendPayloadSequenceToPeer(
                    peer,
                    sequenceOf(payload(id, action, body, reply = false)),
                    remainingMs(deadline, peer, action, timeoutMillis),
                    true,
                    ::validateRequest,
                )
            ) throw IllegalStateException("LAN_CONTROL_UNREACHABLE")
            CoreLogger.i("LanControlRequests", "管理请求已投递 id=$id peer=$peer shopId=$shopId action=$action")
            // withTimeoutOrNull yields null on expiry, which becomes the same
            // SocketTimeoutException that remainingMs throws.
            val result = withTimeoutOrNull(remainingMs(deadline, peer, action, timeoutMillis)) {
                request.result.await()
            } ?: throw SocketTimeoutException(
                "LAN_CONTROL_TIMEOUT peer=$peer action=$action timeoutMs=$timeoutMillis"
            )
            validateRequest()
            CoreLogger.i("LanControlRequests", "管理请求收到响应 id=$id peer=$peer shopId=$shopId action=$action body=$result")
            // An errorCode of ONLINE_PAYMENT_UNAVAILABLE becomes the typed exception again. Any
            // other error becomes an IllegalStateException carrying the peer's message.
            if (result.has("error")) {
                if (result.optString("errorCode") == "ONLINE_PAYMENT_UNAVAILABLE") {
                    throw OnlinePaymentUnavailableException()
                }
                throw IllegalStateException(result.optString("error"))
            }
            // A success reply must contain data; getJSONObject throws otherwise.
            return result.getJSONObject("data")
        } catch (e: Exception) {
            CoreLogger.e("LanControlRequests", "管理请求未完成 id=$id peer=$peer shopId=$shopId action=$action body=$body", e)
            throw e
        } finally {
            // The two-argument remove drops the entry only while it still maps to this request.
            pending.remove(id, request)
        }
    }

    /**
     * Returns a strictly positive number of milliseconds, or throws.
     */
    private fun remainingMs(deadline: Long, peer: String, action: String, timeoutMs: Long): Long {
        val remaining = deadline - SystemClock.elapsedRealtime()
        if (remaining <= 0) {
            throw SocketTimeoutException("LAN_CONTROL_TIMEOUT peer=$peer action=$action timeoutMs=$timeoutMs")
        }
        return remaining
    }

    /**
     * Returns true for every prefixed COMMAND message, including malformed or unmatched ones, so
     * the caller treats them as consumed.
     */
    fun receive(
        manager: MasterSlaveSyncManager,
        message: SyncMessage,
        validate: () -> Unit,
        handler: suspend (String, String, JSONObject) -> JSONObject,
    ): Boolean {
        if (message.payload.type != SyncPayloadType.COMMAND || !message.payload.body.startsWith(PREFIX)) return false
        // A validate failure, a parse error, a blank id or action, or a missing body object all
        // end here: the message is logged and dropped.
        val envelope = try {
            validate()
            JSONObject(message.payload.body.removePrefix(PREFIX)).also {
                require(it.getString("id").isNotBlank())
                require(it.getString("action").isNotBlank())
                it.getJSONObject("body")
            }
        } catch (e: Exception) {
            CoreLogger.e(
                "LanControlRequests",
                "无效管理报文 source=${message.fromSn} shopId=${message.shopId} body=${message.payload.body}",
                e,
            )
            return true
        }
        val id = envelope.getString("id")
        val action = envelope.getString("action")
        CoreLogger.i(
            "LanControlRequests",
            "管理报文接收 id=$id source=${message.fromSn} shopId=${message.shopId} action=$action " +
                "reply=${envelope.optBoolean("reply")} body=${envelope.getJSONObject("body")}",
        )
        if (envelope.optBoolean("reply")) {
            // A reply with no pending entry, for example after the request timed out, is dropped
            // silently.
            val request = pending[id] ?: return true
            // A mismatched reply is only logged. The request keeps waiting and times out unless a
            // matching reply arrives.
            if (request.manager !== manager ||
                request.peer != message.fromSn ||
                request.shopId != message.shopId ||
                request.action != action
            ) {
                CoreLogger.w(
                    "LanControlRequests",
                    "管理响应身份不匹配 id=$id source=${message.fromSn} shopId=${message.shopId} action=$action " +
                        "expectedPeer=${request.peer} expectedShop=${request.shopId} expectedAction=${request.action} body=${message.payload.body}",
                )
            } else try {
                // This runs the requester's validateRequest on the receiving side. If it throws,
                // the waiting request fails with that exception instead of getting the body.
                request.validate()
                request.result.complete(envelope.getJSONObject("body"))
            } catch (e: Exception) {
                CoreLogger.e(
                    "LanControlRequests",
                    "管理响应原请求已失效 id=$id source=${message.fromSn} shopId=${message.shopId} action=$action body=${message.payload.body}",
                    e,
                )
                request.result.completeExceptionally(e)
            }
            return true
        }
        // Incoming requests run off the caller's thread; receive returns true right away.
        scope.launch {
            val execution = currentCoroutineContext()
            fun validateExecution() {
                execution.ensureActive()
                validate()
            }
            val response = try {
                validateExecution()
                JSONObject().put("data", handler(message.fromSn, action, envelope.getJSONObject("body")))
            } catch (e: Exception) {
                CoreLogger.e(
                    "LanControlRequests",
                    "管理请求失败 source=${message.fromSn} shopId=${message.shopId} body=${message.payload.body}",
                    e,
                )
                // Cancellation is rethrown, so no reply is sent. Other failures become an error
                // reply whose text falls back to the exception class name.
                if (e is CancellationException) throw e
                JSONObject().put("error", e.message ?: e.javaClass.simpleName).also {
                    if (e is OnlinePaymentUnavailableException) {
                        it.put("errorCode", "ONLINE_PAYMENT_UNAVAILABLE")
                    }
                }
            }
            try {
                validateExecution()
                CoreLogger.i("LanControlRequests", "管理响应发送 id=$id target=${message.fromSn} shopId=${message.shopId} action=$action body=$response")
                // The reply keeps the request's id and action, so the requester's receive can
                // match its pending entry.
                if (!manager.sendToPeer(message.fromSn, payload(id, action, response, reply = true), ::validateExecution)) {
                    throw IllegalStateException("LAN_CONTROL_REPLY_UNREACHABLE")
                }
            } catch (e: Exception) {
                CoreLogger.e(
                    "LanControlRequests",
                    "管理响应未送达 id=$id target=${message.fromSn} shopId=${message.shopId} action=$action request=${message.payload.body} response=$response",
                    e,
                )
                // Send failures other than cancellation are only logged; the requester then hits
                // its timeout.
                if (e is CancellationException) throw e
            }
        }
        return true
    }

    /**
     * Builds the wire form, PREFIX plus the JSON envelope, which receive parses on the other side.
     */
    private fun payload(id: String, action: String, body: JSONObject, reply: Boolean) = SyncPayload(
        SyncPayloadType.COMMAND,
        PREFIX + JSONObject()
            .put("id", id)
            .put("action", action)
            .put("reply", reply)
            .put("body", body)
    )
}
