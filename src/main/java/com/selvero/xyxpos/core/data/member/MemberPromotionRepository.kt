/*
 * Refreshes the current shop's promotion rules on the IO dispatcher, tied to a shop scope token
 * captured at call time. It first restores rules locally through ShopInfoManager. It then takes a
 * snapshot from MemberBusinessCommands, and uses the HTTP service only when that returns null. The
 * token is rechecked before each apply step.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoApplyResult
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.alibaba.fastjson.JSONArray
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object MemberPromotionRepository {

    /**
     * Created lazily, so the base URL is read on first use rather than when the object loads.
     */
    private val apiService: MemberApiService by lazy {
        CoreNetwork.createService(MemberApiService::class.java, CoreNetwork.currentBaseUrl())
    }

    suspend fun refresh(
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        service: MemberApiService = apiService
    ): ShopInfoApplyResult = withContext(Dispatchers.IO) {
        ShopDataScope.requireUnchanged(expectedShopToken)
        // A failed local restore is logged and the remote refresh still goes ahead. Cancellation
        // is rethrown so the coroutine still stops.
        try {
            ShopDataScope.withUnchanged(expectedShopToken) {
                ShopInfoManager.loadAvailablePromotions()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e("mMember", "充值规则本地恢复失败 shopId=${expectedShopToken.shopId}", error)
            ShopDataScope.requireUnchanged(expectedShopToken)
        }
        // Stops before any remote call if the coroutine was cancelled during the local restore.
        ensureActive()
        val envelope = MemberBusinessCommands.remote("PROMOTIONS")
        if (envelope != null) {
            ShopDataScope.requireUnchanged(expectedShopToken)
            val value = envelope.getJSONObject("value")
            val result = ShopInfoManager.applyPromotionSnapshot(
                rows = requireNotNull(value.getJSONArray("rows")),
                token = expectedShopToken
            )
            // Failures from the envelope are placed ahead of those from applying the rows.
            return@withContext result.copy(
                failures = value.getJSONArray("failures").map { IllegalStateException(it.toString()) } + result.failures
            )
        }

        // This blocking call runs on the IO dispatcher set above.
        val body = service.getPromotionList().blockingGetNetwork().string()
        ensureActive()
        ShopDataScope.requireUnchanged(expectedShopToken)
        // A missing or non-array data field throws, and the full body goes into the message.
        val promotions = CoreResponseBodyParser.requireSuccess(body).body["data"] as? JSONArray
            ?: throw IllegalArgumentException("会员充值赠送规则接口缺少有效 data 数组 body=$body")
        val result = ShopInfoManager.applyPromotionSnapshot(
            rows = promotions,
            token = expectedShopToken
        )
        CoreLogger.i(
            "mMember",
            "会员充值规则刷新 shopId=${expectedShopToken.shopId} rows=${promotions.size} changed=${result.changed} failures=${result.failures.size}"
        )
        result
    }
}
