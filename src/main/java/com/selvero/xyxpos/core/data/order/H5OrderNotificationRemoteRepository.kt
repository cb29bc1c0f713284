/*
 * Posts an H5 settlement notification's JSON payload to the backend and blocks up to ten seconds
 * for the reply. The shop scope token is checked before sending and again after reading the reply,
 * so a shop change during the call throws before success is judged.
 */
package com.selvero.xyxpos.core.data.order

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
import retrofit2.http.Headers
import retrofit2.http.POST

internal object H5OrderNotificationRemoteRepository {
        /**
         * The base URL is read once, on first use of api.
         */
        private val api by lazy { CoreNetwork.createService(Api::class.java, CoreNetwork.currentBaseUrl()) }

        fun submit(notification: H5OrderSettlementNotification, token: ShopDataScopeToken) {
            ShopDataScope.requireUnchanged(token)
            // The notification must belong to the token's shop, or require throws
            // IllegalArgumentException.
            require(notification.shopId == token.shopId)
            api.pushH5(CoreRequestBodyFactory.jsonText(notification.payload))
                .timeout(10, TimeUnit.SECONDS)
                .blockingGetNetwork()
                .use { it.string() }
                .also { ShopDataScope.requireUnchanged(token) }
                .also(CoreResponseBodyParser::requireBooleanSuccess)
        }

        interface Api {
            @Headers("X-Core-Skip-Common-Params: true")
            @POST("/business/rest/app/order/pushH5")
            fun pushH5(@Body body: RequestBody): Single<ResponseBody>
        }
    }
