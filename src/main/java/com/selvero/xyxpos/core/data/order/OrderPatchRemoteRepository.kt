/*
 * Sends a PATCH request for one order-related record to the backend and requires a boolean success
 * reply. The request JSON supplies the path template, the target id and the raw body text. submit
 * blocks for up to ten seconds waiting for the reply. The shop data scope token is checked both
 * before the call and after it returns.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.Url

object OrderPatchRemoteRepository {
    fun submit(request: JSONObject, token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        val path = request.getString("path")
        // Only the five templates in allowedPaths pass; any other path throws before a network
        // call is made.
        require(path in allowedPaths) { "未知订单局部修改接口" }
        val targetId = request.getLongValue("targetId")
        // fastjson's getLongValue yields 0 for a missing key, so an absent or non-positive id
        // fails here.
        require(targetId > 0)
        // Example: path "/rest/app/order/{id}" with targetId 42 becomes
        // "/business/rest/app/order/42".
        val url = "/business" + path.replace("{id}", targetId.toString())
        val rawResponse = api.patch(url, CoreRequestBodyFactory.jsonText(request.getString("body")))
            .timeout(10, TimeUnit.SECONDS)
            .blockingGetNetwork()
            .use { body -> body.string() }
        // The scope check runs again after the wait and before the reply is parsed.
        ShopDataScope.requireUnchanged(token)
        CoreResponseBodyParser.requireBooleanSuccess(rawResponse)
    }

    interface Api {
        @Headers("X-Core-Skip-Common-Params: true")
        @PATCH
        fun patch(@Url url: String, @Body body: RequestBody): Single<ResponseBody>
    }

    private val allowedPaths = setOf(
        "/rest/app/order/{id}",
        "/rest/app/desk/record/{id}",
        "/rest/app/order/goodsItem/{id}",
        "/rest/app/order/packageItem/{id}",
        "/rest/app/order/additionalRecord/{id}"
    )

    /**
     * The service is built on first use, with the base URL read at that moment.
     */
    private val api by lazy { CoreNetwork.createService(Api::class.java, CoreNetwork.currentBaseUrl()) }
}
