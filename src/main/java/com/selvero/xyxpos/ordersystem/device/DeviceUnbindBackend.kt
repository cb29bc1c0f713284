/*
 * Sends a batch unbind request for device serials, guarded so it runs only while this device is
 * still the ready host for the token's shop and binding generation, and fails unless the response
 * reports success with data set to true.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import java.util.concurrent.TimeUnit

internal suspend fun sendDeviceUnbindBackend(sns: List<String>, token: ShopDataScopeToken) {
    // Duplicates count once toward the 100 limit, so the list may be longer if repeats collapse.
    require(
        sns.isNotEmpty() &&
            sns.distinct().size <= 100 &&
            sns.all(String::isNotBlank),
    )
    ShopDataScope.requireUnchanged(token)
    val runtimeState = OrderSyncTaskService.currentLocalRuntimeState()
    check(
        runtimeState?.isHost == true &&
            runtimeState.roleReady &&
            runtimeState.shopId == token.shopId &&
            runtimeState.bindingGeneration == token.generation,
    ) { "解绑后台出口已不再是当前主机 shopToken=$token runtime=$runtimeState" }
    // The deduplicated list is serialized once, logged, then parsed back into the JSON request
    // body.
    val body = JSON.toJSONString(sns.distinct())
    CoreLogger.i("DeviceUnbind", "批量解绑 shopId=${token.shopId} body=$body")
    val responseBody = CoreNetwork
        .createService(BaseApiService::class.java, CoreNetwork.currentBaseUrl())
        .unbindDevices(CoreRequestBodyFactory.json(JSON.parseArray(body)))
        .timeout(10, TimeUnit.SECONDS)
        .firstOrError()
        .awaitNetworkText()
    CoreLogger.i("DeviceUnbind", "批量解绑响应 shopId=${token.shopId} body=$responseBody")
    // Re-checked after the await, because the shop scope may have changed while the request was in
    // flight.
    ShopDataScope.requireUnchanged(token)
    val result = CoreResponseBodyParser.requireSuccess(responseBody)
    check(result.body.getBoolean("data") == true)
}
