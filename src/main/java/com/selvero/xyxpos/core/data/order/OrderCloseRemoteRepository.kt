/*
 * Sends a frozen order-close request to the cancel endpoint by PUT, blocking until the reply
 * arrives or 10 seconds pass. The shop-scope token is checked before and after the call, and the
 * embedded body must match the order id and a close status before it is sent as its original text.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.blockingGetNetwork
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.PUT

object OrderCloseRemoteRepository {
    private val api: Api by lazy {
        CoreNetwork.createService(Api::class.java, CoreNetwork.currentBaseUrl())
    }

    fun submit(request: JSONObject, token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        // These require calls throw IllegalArgumentException when the shop, order id or status
        // disagree with the shape that OrderCloseRequest.freeze builds.
        require(request.getLongValue("shopId") == token.shopId)
        val bodyText = request.getString("body")
        val body = JSON.parseObject(bodyText)
        require(body.getLongValue("id") == request.getLongValue("orderId"))
        require(body.getString("orderStatus") in setOf("CANCEL", "RETURN"))
        val response = api.close(CoreRequestBodyFactory.jsonText(bodyText))
            .timeout(10, TimeUnit.SECONDS)
            .blockingGetNetwork()
            .use { it.string() }
        // Rechecked after the network wait, so a shop switch during the call fails before success
        // is read.
        ShopDataScope.requireUnchanged(token)
        CoreResponseBodyParser.requireBooleanSuccess(response)
    }

    interface Api {
        @PUT("/business/rest/app/order/cancelOrder")
        fun close(@Body body: RequestBody): Single<ResponseBody>
    }
}
