/*
 * Reads and refreshes the current shop's cash receipt preset amounts, which are stored through
 * ShopRuntimeConfigManager. A refresh first uses a CASH_PRESETS command if one exists. Otherwise,
 * when the backend is usable, it fetches the denomination list, invalidates the SHOP_SETTING
 * snapshot and applies the list through ShopInfoManager. A shop token captured at the start is
 * rechecked around each blocking step. Remote failures other than cancellation are logged, and the
 * cached amounts are returned.
 */
package com.selvero.xyxpos.core.data.shop

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.realdata.RealDataApiService
import com.selvero.xyxpos.core.data.realdata.RealDataSyncRepository
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.blockingGetNetwork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * 店铺级现金固定面值缓存读写。
 *
 * 刷新失败时不回落示例，继续使用本店缓存。
 */
object ShopCashDenominationRepository {
    private const val TAG = "mCashDenomination"
    private const val RESPONSE_DATA_KEY = "data"
    private const val SHOP_CASH_DENOMINATIONS_KEY = "shopCashDenominations"

    /**
     * Built once on first use with the base URL current at that moment.
     */
    private val apiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(RealDataApiService::class.java, CoreNetwork.currentBaseUrl())
    }

    /**
     * Non-suspending read that does not wait for the database; a null config becomes an empty
     * list.
     */
    fun peekCashReceiptAmounts(): List<BigDecimal> {
        return ShopRuntimeConfigManager.peekCashReceiptAmounts().orEmpty()
    }

    suspend fun loadCachedCashReceiptAmounts(): List<BigDecimal>? = withContext(Dispatchers.IO) {
        CoreDatabaseManager.awaitInitialized()
        ShopRuntimeConfigManager.cashReceiptAmounts()
    }

    suspend fun refreshCashReceiptAmounts(): List<BigDecimal>? = withContext(Dispatchers.IO) {
        CoreDatabaseManager.awaitInitialized()
        val shopToken = ShopDataScope.captureToken()
        // A command result skips the backend and the final shop check. Each entry is parsed as a
        // BigDecimal, and any amount not above zero throws: ["50","100"] gives [50, 100], while
        // "0" fails.
        ShopConfigurationCommands.remote("CASH_PRESETS", shopToken)?.let { command ->
            return@withContext command.getJSONArray("amounts").let { amounts ->
                List(amounts.length()) { index ->
                    BigDecimal(amounts.getString(index)).also { amount ->
                        require(amount > BigDecimal.ZERO)
                    }
                }
            }
        }
        if (CoreOnlineCapability.canUseBackend()) {
            runCatching { refreshFromRemote(shopToken) }
                .onFailure { error ->
                    if (error is kotlinx.coroutines.CancellationException) throw error
                    CoreLogger.e(
                        TAG,
                        "现金预设面值刷新失败，继续使用本店有效副本 shopId=${shopToken.shopId} error=${error.message.orEmpty()}",
                        error
                    )
                }
        }
        // Rechecks the captured shop token before reading the cache, since the shop may have
        // changed during the refresh.
        ShopDataScope.requireUnchanged(shopToken)
        ShopRuntimeConfigManager.cashReceiptAmounts()
    }

    /**
     * The network call is synchronous through blockingGetNetwork, so callers run it off the main
     * thread, as the IO context above does.
     */
    internal fun refreshFromRemote(
        expectedShopToken: ShopDataScopeToken,
        service: RealDataApiService = apiService
    ) {
            ShopDataScope.requireUnchanged(expectedShopToken)
            ShopConfigurationCommands.requireMaster(expectedShopToken)
            val body = service.fetchShopCashDenominations().blockingGetNetwork().string()
            // Checked again after the fetch because the shop or master role may change while the
            // request is in flight.
            ShopDataScope.requireUnchanged(expectedShopToken)
            ShopConfigurationCommands.requireMaster(expectedShopToken)
            val responseBody = CoreResponseBodyParser.requireSuccess(body).body
            require(responseBody.containsKey(RESPONSE_DATA_KEY)) {
                "现金预设面值接口缺少 data 字段"
            }
            val dataValue = responseBody[RESPONSE_DATA_KEY]
            // An explicit null data value becomes an empty array; a missing key or a non-array
            // value fails.
            val denominations = when (dataValue) {
                null -> JSONArray()
                is JSONArray -> dataValue
                else -> error("现金预设面值接口 data 不是数组")
            }
            val command = JSONObject().apply {
                put(SHOP_CASH_DENOMINATIONS_KEY, denominations)
            }
            val payload = JSONObject().apply {
                put(RESPONSE_DATA_KEY, command)
            }
            // An invalidation failure is kept rather than thrown, so the payload is still applied.
            // Cancellation is rethrown unchanged.
            val aggregateInvalidationFailure: Exception? = try {
                ShopDataScope.withUnchanged(expectedShopToken) {
                    RealDataSyncRepository(service)
                        .invalidateTaskSnapshot(
                            RealDataSyncTask.SHOP_SETTING,
                            "cash-denomination-refresh"
                        )
                }
                null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                CoreLogger.e(
                    TAG,
                    "现金面值聚合快照失效失败 shopId=${expectedShopToken.shopId}",
                    failure
                )
                ShopDataScope.requireUnchanged(expectedShopToken)
                failure
            }
            val applyResult = ShopInfoManager.applyRemotePayload(payload, expectedShopToken)
            // Apply failures plus any invalidation failure go to requireComplete. An exception
            // from it reaches the caller's runCatching and is logged there.
            SyncFailureIsolation.requireComplete(
                applyResult.failures + listOfNotNull(aggregateInvalidationFailure)
            )
            // total counts every returned denomination, before any scene or amount filtering.
            CoreLogger.network(
                TAG,
                "现金预设面值刷新成功 shopId=${expectedShopToken.shopId} total=${denominations.size}"
            )
    }
}
