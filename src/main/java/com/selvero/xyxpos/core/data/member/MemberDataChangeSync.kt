/*
 * Spreads member-profile changes to in-process listeners and to other devices of the same shop.
 * publishConfirmedChange notifies local listeners, then sends a MEMBER_PROFILE_CHANGED message
 * with shopId and memberId through OrderSyncBridge. receive handles such a message: it validates
 * it, invalidates the profile and notifies local listeners. Each listener call runs in its own
 * coroutine on the shared IO scope, with ShopDataScope checks against the token.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

object MemberDataChangeSync {
    /**
     * SupervisorJob keeps one failing dispatch or listener coroutine from cancelling the others or
     * the scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("MemberDataChangeSync"),
    )
    /**
     * Copy-on-write set: notifyLocal iterates a snapshot, so listeners may change during a
     * notification, and one lambda instance is held once.
     */
    private val listeners = CopyOnWriteArraySet<(ShopDataScopeToken, Long) -> Unit>()
    fun register(listener: (ShopDataScopeToken, Long) -> Unit) {
        listeners += listener
    }

    fun unregister(listener: (ShopDataScopeToken, Long) -> Unit) {
        listeners -= listener
    }

    /**
     * A memberId of 0 or less makes notifyLocal throw here, so no message is sent.
     */
    fun publishConfirmedChange(token: ShopDataScopeToken, memberId: Long) {
        notifyLocal(token, memberId)
        scope.launch {
            runCatching {
                // A failed scope check ends the dispatch and is logged below.
                ShopDataScope.requireUnchanged(token)
                OrderSyncBridge.dispatchBusinessMessage(
                    type = BusinessMessageType.MEMBER_PROFILE_CHANGED,
                    expectedShopId = token.shopId,
                    body = JSONObject()
                        .fluentPut("shopId", token.shopId)
                        .fluentPut("memberId", memberId)
                        .toJSONString(),
                    expectedShopToken = token,
                )
            }.onFailure { throwable ->
                // Cancellation propagates instead of being logged as a failure.
                if (throwable is CancellationException) throw throwable
                CoreLogger.e("MemberDataChange", "会员资料通知失败 token=$token memberId=$memberId", throwable)
            }
        }
    }

    suspend fun receive(body: String, token: ShopDataScopeToken) {
        val json = JSON.parseObject(body)
            ?: throw IllegalArgumentException("会员资料通知为空")
        // fastjson getLongValue yields 0 for a missing key, so a body without memberId fails the
        // next require.
        require(json.getLongValue("shopId") == token.shopId) { "会员资料通知门店不匹配" }
        val memberId = json.getLongValue("memberId")
        require(memberId > 0L) { "会员资料通知缺少会员 ID" }
        ShopDataScope.requireUnchanged(token)
        // Invalidation comes before notifyLocal, so listeners run after it.
        MemberRemoteRepository.invalidateProfile(token, memberId)
        notifyLocal(token, memberId)
    }

    fun notifyLocal(
        token: ShopDataScopeToken,
        memberId: Long,
    ) {
        require(memberId > 0L) { "会员资料通知缺少会员 ID" }
        listeners.forEach { listener ->
            try {
                scope.launch {
                    try {
                        ensureActive()
                        ShopDataScope.requirePublishedBinding(token)
                        // Skips a listener unregistered between launch and run.
                        if (!listeners.contains(listener)) return@launch
                        listener(token, memberId)
                        ensureActive()
                        // Checked again so a binding change during the call is reported.
                        ShopDataScope.requirePublishedBinding(token)
                    } catch (throwable: CancellationException) {
                        CoreLogger.e(
                            TAG,
                            "会员页面通知本轮结束 token=$token memberId=$memberId listener=${listener.javaClass.name}",
                            throwable,
                        )
                        // Rethrown so the coroutine still ends as cancelled.
                        throw throwable
                    } catch (throwable: Exception) {
                        CoreLogger.e(
                            TAG,
                            "会员页面通知失败 token=$token memberId=$memberId " +
                                "listener=${listener.javaClass.name}",
                            throwable,
                        )
                    }
                }
            } catch (throwable: Exception) {
                CoreLogger.e(
                    TAG,
                    "会员页面通知登记失败 token=$token memberId=$memberId " +
                        "listener=${listener.javaClass.name}",
                    throwable,
                )
            }
        }
    }

    private const val TAG = "MemberDataChange"
}
