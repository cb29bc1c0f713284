/*
 * Correlates inventory configuration requests between a device and the shop master. The requesting
 * side stores a CompletableDeferred under a random requestId, sends a configure request to
 * origin.leader and suspends until handleResult completes it with the master's reply. The
 * receiving side in handleRequest applies the requests, collects the affected rows and sends them
 * back under the same requestId. The awaiting map is the only state shared by request,
 * handleResult and reset. reset fails every waiter at once.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.GoodsInventoryChangedSyncPayload
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.toChangedItem
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.data.sync.syncBoolean
import com.selvero.xyxpos.core.data.sync.syncBooleanValue
import com.selvero.xyxpos.core.data.sync.syncInt
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.ReceivedRequestBudget

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/** Owns total inventory configuration by request/result correlation to the shop master. */
internal object InventoryConfigurationSync {
    /**
     * Keeps the origin with the deferred so handleResult can check the reply's sender and shop
     * before completing it.
     */
    private data class Awaiting(
        val origin: InventoryConfigurationOrigin,
        val result: CompletableDeferred<ReceivedResult>
    )

    /**
     * Holds the raw body because request parses it twice: once as a plain object, once as an
     * inventory snapshot. masterDataVersion comes from the message envelope, not the body.
     */
    private data class ReceivedResult(
        val body: String,
        val masterDataVersion: Long
    )

    /**
     * Keyed by requestId. Only request adds entries. handleResult reads them and never removes
     * them.
     */
    private val awaiting = ConcurrentHashMap<String, Awaiting>()

    suspend fun request(
        requests: List<GoodsInventorySetRequest>,
        clearOnly: Boolean,
        origin: InventoryConfigurationOrigin,
        send: suspend (BusinessMessageType, String, String, String) -> Unit
    ): Int {
        /**
         * The origin is checked again after the wait, because the context can change while the
         * coroutine is suspended.
         */
        origin.requireCurrent()
        val originToken = origin.token
        val database = origin.database
        /**
         * Each request must have no deptId or the origin's shopId. With shopId 7, a deptId of 7 or
         * null passes and 8 fails. The check runs before anything is registered.
         */
        require(requests.all { it.deptId == null || it.deptId == originToken.shopId })
        val requestId = UUID.randomUUID().toString()
        val pending = Awaiting(origin, CompletableDeferred())
        /**
         * Registered before sending so that a fast reply reaching handleResult already finds the
         * entry.
         */
        awaiting[requestId] = pending
        try {
            // The 30-second limit covers both the send and the wait. A null result becomes a
            // SocketTimeoutException, and the finally block still removes the entry.
            val result = withTimeoutOrNull(30_000) {
                val payload = JSONObject().apply {
                    put("requestId", requestId)
                    put("shopId", originToken.shopId)
                    put("clearOnly", clearOnly)
                    put("requests", JSON.toJSON(requests))
                }
                send(
                    BusinessMessageType.INVENTORY_CONFIGURE_REQUEST,
                    payload.toJSONString(),
                    origin.leader,
                    requestId
                )
                pending.result.await()
            } ?: throw SocketTimeoutException(
                "inventory configuration request timed out requestId=$requestId"
            )
            origin.requireCurrent()
            val payload = JSON.parseObject(result.body)
            require(payload.getLongValue("shopId") == originToken.shopId) {
                "库存配置响应店铺不匹配"
            }
            // A failure reported by the master is held back, not thrown yet. Items carried by a
            // failed reply are still decoded and applied locally first.
            var deferredFailure = payload.takeIf { !it.getBooleanValue("success") }?.let {
                IOException(it.getString("error"))
            }
            try {
                // Per-item decode errors are collected through the callback instead of stopping
                // the decode. Each error is also logged with the full response.
                val decodeFailures = mutableListOf<Exception>()
                val snapshot = GoodsInventoryChangedSyncPayload.decode(
                    result.body
                ) { context, error ->
                    decodeFailures += error
                    val uniqueAuthority = origin.authority
                    CoreLogger.e(
                        "InventoryConfiguration",
                        "库存配置项目解析失败 requestId=$requestId " +
                            "token=$originToken authority=$uniqueAuthority " +
                            "response=${result.body} $context",
                        error
                    )
                }
                try {
                    // origin::requireCurrent is handed to the apply step so it can check that the
                    // origin is still current while it applies.
                    GoodsInventoryManager.applyRemoteSnapshots(
                        database,
                        originToken,
                        result.masterDataVersion,
                        snapshot.items,
                        snapshot.schemaVersion,
                        origin.authority,
                        origin::requireCurrent
                    )
                } catch (error: CancellationException) {
                    // Cancellation is rethrown rather than collected as an item failure.
                    throw error
                } catch (error: Exception) {
                    // An apply failure joins the item failures so requireComplete reports it.
                    decodeFailures += error
                }
                // Runs even when decoding or applying collected errors, so listeners see any rows
                // that were written.
                OrderSyncBridge.notifyInventoryChanged()
                SyncFailureIsolation.requireComplete(decodeFailures)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // When the master reported failure, its IOException stays the thrown error and the
                // local error is attached as suppressed. Otherwise the local error is thrown
                // unchanged.
                val failure = deferredFailure?.also { it.addSuppressed(error) } ?: error
                CoreLogger.e(
                    "InventoryConfiguration",
                    "库存配置回包应用失败 requestId=$requestId " +
                        "token=$originToken authority=${origin.authority} " +
                        "response=${result.body}",
                    failure
                )
                throw failure
            }
            // Reached only when the local apply finished. The master's failure is raised now,
            // after its items have been applied.
            deferredFailure?.let { throw it }
            return payload.getIntValue("changed")
        } finally {
            awaiting.remove(requestId, pending)
        }
    }

    /**
     * Handles a configure request from another device. Faults in parsing or validation before the
     * response is built escape to the caller, and no reply is sent. Faults during configuration
     * become a success=false reply.
     */
    suspend fun handleRequest(
        message: BusinessMessage,
        requireMaster: () -> Unit,
        send: suspend (BusinessMessageType, String, String, String) -> Unit
    ) {
        val token = requireNotNull(message.receivedShopScopeToken)
        val database = requireNotNull(message.receivedDatabase)
        // Captured so the non-suspending guard lambda below can still check for cancellation
        // through execution.ensureActive().
        val execution = coroutineContext
        val deadline = ReceivedRequestBudget(message)
        require(token.shopId == message.shopId)
        val body = JSON.parseObject(message.body)
        val requestId = requireNotNull(body.getString("requestId"))
        require(requestId.isNotBlank())
        require(body.getLongValue("shopId") == token.shopId)
        val requests = body.getJSONArray("requests").map { value ->
            val item = value as JSONObject
            // GoodsInventoryTargetType.valueOf throws on an unknown targetType name, and a missing
            // count fails requireNotNull. Either way the whole request is rejected.
            GoodsInventorySetRequest(
                targetType = GoodsInventoryTargetType.valueOf(item.getString("targetType")),
                targetId = item.getLongValue("targetId"),
                count = requireNotNull(item.getBigDecimal("count")),
                deptId = item.getLong("deptId"),
                specId = item.getLongValue("specId"),
                isSpec = item.getBooleanValue("isSpec"),
                goodsName = item.getString("goodsName"),
                specName = item.getString("specName"),
                mode = item.getString("mode"),
                dailyLimit = item.getBigDecimal("dailyLimit"),
                remainToday = item.getBigDecimal("remainToday"),
                replacePeriodConfig = item.getBooleanValue("replacePeriodConfig"),
                warningEnabled = item.syncBoolean("warningEnabled"),
                warningPercent = item.syncInt("warningPercent"),
                warningOnly = item.syncBooleanValue("warningOnly")
            )
        }
        require(requests.isNotEmpty() && requests.all {
            it.deptId == null || it.deptId == token.shopId
        })
        val response = JSONObject().apply {
            put("requestId", requestId)
            put("shopId", token.shopId)
            put("schemaVersion", 4)
            put("trigger", "inventory_configure_result")
        }
        var changedCount = 0
        try {
            requireMaster()
            deadline.requireActive()
            ShopDataScope.requireUnchanged(token)
            changedCount = GoodsInventoryManager.configureReceived(
                database,
                token,
                requests,
                body.getBooleanValue("clearOnly")
            ) {
                // Guard passed to configureReceived, which can invoke it to recheck cancellation,
                // shop scope, mastership and the version boundary.
                execution.ensureActive()
                ShopDataScope.requireUnchanged(token)
                requireMaster()
                val minimumRequestVersion = MasterDataVersionStore.minimumRequestVersion(
                    database,
                    token
                )
                // Example: a message with masterDataVersion 12 against a minimum of 15 fails here
                // and is reported as success=false.
                require(message.masterDataVersion >= minimumRequestVersion) {
                    "库存配置早于清理边界 shopId=${token.shopId} " +
                        "version=${message.masterDataVersion} " +
                        "minimum=$minimumRequestVersion"
                }
            }
            response.put("success", true)
            response.put("changed", changedCount)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "InventoryConfiguration",
                "库存配置失败 source=${message.sourceSn} request=${message.body}",
                error
            )
            response.put("success", false)
            response.put("error", error.message)
        }
        // Rows are collected after both success and failure, so the requester always receives the
        // current state of its targets.
        ShopDataScope.requireUnchanged(token)
        // The query takes the distinct types and ids separately, so it can return unrequested
        // pairs. For requests (A,1,0) and (B,2,0), a row (A,2,0) matches the query, and this
        // triple set drops it.
        val requested = requests.map { Triple(it.targetType.value, it.targetId, it.specId) }.toSet()
        execution.ensureActive()
        val changed = database.goodsInventoryDao()
            .getByTargets(
                targetTypes = requests.map { it.targetType.value }.distinct(),
                targetIds = requests.map { it.targetId }.distinct(),
                shopId = token.shopId
            ).filter {
                Triple(it.targetType, it.targetId, it.specId) in requested
            }.map { it.toChangedItem() }
        response.put("items", JSON.toJSON(changed))
        // Dispatched whether or not configuration succeeded.
        GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
            database,
            "inventory_configure",
            token
        )
        // A send failure is only logged. The requester then hits its 30-second timeout.
        try {
            send(
                BusinessMessageType.INVENTORY_CONFIGURE_RESULT,
                response.toJSONString(),
                message.sourceSn,
                requestId
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "InventoryConfiguration",
                "库存配置回包发送失败 source=${message.sourceSn} response=$response",
                error
            )
        }
    }

    /**
     * Completes the waiter whose requestId matches the reply. Replies with no waiter, such as late
     * or timed-out ones, are ignored.
     */
    fun handleResult(message: BusinessMessage) {
        val payload = JSON.parseObject(message.body)
        val pending = awaiting[payload.getString("requestId")] ?: return
        // If this check or the shop check throws, the waiter is not completed and keeps waiting
        // until its timeout.
        pending.origin.requireReceived(message)
        require(payload.getLongValue("shopId") == pending.origin.token.shopId) {
            "库存配置回包正文店铺不匹配"
        }
        // complete returns false on an already completed deferred, so a duplicate reply has no
        // effect.
        pending.result.complete(ReceivedResult(message.body, message.masterDataVersion))
    }

    fun reset() {
        // Each waiting request resumes with this IOException, which its catch block then logs and
        // rethrows.
        awaiting.values.forEach {
            it.result.completeExceptionally(IOException("inventory sync context changed"))
        }
        // Cleared after completion. The pending remove(requestId, pending) calls then find nothing
        // and do nothing.
        awaiting.clear()
    }
}
