/*
 * Uploads order process nodes on the IO dispatcher. Before any request is sent, it checks that the
 * upload contract is available and that the shop data scope still matches the expected token. Each
 * request is serialised on its own as a one-element list and sent through the master business
 * request helper. That helper receives the origin validator and a lazily built description string.
 * In the response handler, the backend acknowledgement is verified before the caller's acknowledge
 * callback runs, and success is logged once after the whole loop finishes.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.network.CoreResponseBodyParser

/** 订单流程节点远程上传仓库，负责主接口网络访问。 */
object OrderProcessUploadRemoteRepository {
    private const val TAG = "OrderProcessUpload"

    /**
     * The base URL is read on first access, so later base URL changes do not reach this service
     * instance.
     */
    private val apiService by lazy(LazyThreadSafetyMode.NONE) {
        CoreNetwork.createService(
            OrderProcessUploadApiService::class.java,
            CoreNetwork.currentBaseUrl()
        )
    }

    /**
     * 逐条上传订单流程节点，每条请求确认成功后立即执行确认动作。
     *
     * @param requests 待上传的订单流程节点，逐条提交。
     * @param expectedShopToken 上传开始前校验的交易数据归属。
     * @param validateOrigin 执行请求时用于校验来源的回调。
     * @param acknowledge 接口确认成功后立即执行的流程节点确认动作。
     */
    suspend fun submit(
        requests: List<OrderProcessUploadRequest>,
        expectedShopToken: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        acknowledge: suspend (OrderProcessUploadRequest) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        OrderProcessUploadContract.requireAvailable()
        ShopDataScope.requireUnchanged(expectedShopToken)
        uploadOrderProcessesIndividually(requests) { request ->
            val body = CoreRequestBodyFactory.jsonSnapshot(listOf(request))
            MasterBusinessNetworkRequest.execute(
                apiService.uploadProcess(body),
                validateOrigin,
                { "token=$expectedShopToken request=${JSON.toJSONString(listOf(request))}" },
                { response ->
                    requireOrderProcessUploadAcknowledged(response)
                    // This runs only after the acknowledgement check returns, so a response
                    // without confirmation throws first and the request is never acknowledged.
                    acknowledge(request)
                    response
                }
            )
        }
        CoreLogger.i(
            TAG,
            "订单流程上传成功 shopId=${expectedShopToken.shopId} count=${requests.size} firstProcessId=${requests.first().id}"
        )
    }
}

/**
 * The data field must be exactly Boolean true, so a string "true" or the number 1 fails. The
 * thrown message uses the backend msg unless that msg is blank.
 */
fun requireOrderProcessUploadAcknowledged(rawBody: String) {
    val response = CoreResponseBodyParser.requireSuccess(rawBody)
    if (response.body["data"] != true) {
        throw IllegalStateException(response.msg.ifBlank { "后台未确认订单流程上传成功" })
    }
}
