/*
 * Serves dining-queue requests on the leader. It first checks that a fence exists and that the
 * source serial maps to exactly one peer in this shop with a device type allowed for the action.
 * It then runs the lease check before and after dispatching the action. The same validate closure
 * goes to execute and saveScreens so they can recheck mid-work. An unknown action raises an error.
 */
package com.selvero.xyxpos.sync.diningqueue

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Leader 执行网络命令；远端入口必须强制校验租约，调用方不能跳过该检查。
 */
internal suspend fun handleAction(
    fence: SyncLeaderFenceToken?,
    manager: MasterSlaveSyncManager,
    shopToken: ShopDataScopeToken,
    action: String,
    source: String,
    body: JSONObject,
    validateOrigin: () -> Unit
): JSONObject {
    // A null fence fails here with IllegalArgumentException before any peer lookup.
    val token = requireNotNull(fence)
    // singleOrNull gives null when no peer or more than one peer has this serial, so duplicate
    // serials are rejected as well.
    val profile = manager.businessPeers.singleOrNull { it.profile.sn == source }?.profile
    require(profile != null && profile.shopId == shopToken.shopId)
    // Board requests are accepted only from AD_DISPLAY peers; every other action needs a POS or
    // DINING_QUEUE peer.
    val origin = if (action == "DINING_QUEUE_BOARD") {
        profile.deviceType == SyncDeviceType.AD_DISPLAY
    } else {
        profile.deviceType == SyncDeviceType.POS || profile.deviceType == SyncDeviceType.DINING_QUEUE
    }
    require(origin)
    // Rechecks origin, that the fence belongs to this shop, that the body's leaseId matches it,
    // and that the manager still reports this exact fence; check throws IllegalStateException
    // otherwise.
    fun validate() {
        validateOrigin()
        check(
            token.shopId == shopToken.shopId &&
                body.getString("leaseId") == token.leaseId &&
                manager.currentLocalLeaderFenceToken() == token
        )
    }
    validate()
    val result = when (action) {
        "DINING_QUEUE_READ" -> {
            val view = DiningQueueRepository.view(shopToken)
            // 非排队机设备只读取共享投影；排队机额外附带营业日和小票门店信息。
            if (profile.deviceType != SyncDeviceType.DINING_QUEUE) DiningQueueSync.encode(view)
            else {
                // A failed business-day load is logged and leaves businessDate null instead of
                // failing the read, but cancellation is rethrown.
                val businessDay = try {
                    Result.success(ShopBusinessTimeRepository.loadCachedBusinessDay(shopToken))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Result.failure(e)
                }.onFailure {
                    CoreLogger.e(
                        "DiningQueueSync",
                        "读取排队机营业日失败 token=$shopToken source=$source fence=$token",
                        it
                    )
                }.getOrNull()
                DiningQueueSync.encode(
                    view.copy(
                        businessDate = businessDay,
                        receiptShopInfo = DiningQueueReceiptShopInfo.load(shopToken)
                    )
                )
            }
        }

        "DINING_QUEUE_BOARD" -> DiningQueueSync.encode(DiningQueueRepository.board(shopToken, source))

        "DINING_QUEUE_EXECUTE" -> DiningQueueSync.encode(
            DiningQueueRepository.execute(
                token = shopToken,
                sourceSn = source,
                command = DiningQueueCommand.decode(body),
                validateSource = ::validate
            )
        )

        "DINING_QUEUE_SAVE_SCREENS" -> {
            DiningQueueSync.saveScreens(
                manager,
                shopToken,
                PickupJson.screens(body.getString("screens")),
                ::validate
            )
            JSONObject()
        }

        "DINING_QUEUE_SCREENS" -> JSONObject().put(
            "screens",
            JSON.toJSONString(DiningQueueSync.listScreens(manager, shopToken))
        )

        else -> error("UNKNOWN_DINING_QUEUE_ACTION")
    }
    // Checked again after the work so that a lease lost during the action fails the call rather
    // than returning a result.
    validate()
    return result
}
