/*
 * Loads and saves the shop's pickup call rules over HTTP, blocking the caller for up to 20 seconds
 * per request. Each companion call builds a Retrofit service on the current base URL, unwraps the
 * JSON envelope and parses its data field into PickupRules.
 */
package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.network.CoreBasicDataRequest
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupRules
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface PickupRulesApi {
    @CoreBasicDataRequest
    @GET("/organize/shopCallConfig")
    fun fetch(): Single<ResponseBody>

    @POST("/organize/shopCallConfig")
    fun save(@Body rules: PickupRules): Single<ResponseBody>

    companion object {
        fun read(): PickupRules {
            return CoreNetwork.createService(PickupRulesApi::class.java, CoreNetwork.currentBaseUrl())
                .fetch()
                .timeout(20L, TimeUnit.SECONDS)
                .blockingGet()
                .use { response ->
                    val root = JSON.parseObject(response.string())
                    // A code other than 0, including a missing code, or an explicit false ok
                    // throws with the whole body as the message; a missing ok alone is accepted.
                    if (root.getInteger("code") != 0 || root.getBoolean("ok") == false) {
                        throw IllegalStateException(root.toJSONString())
                    }
                    // A missing data field makes requireNotNull throw IllegalArgumentException.
                    PickupJson.rules(requireNotNull(root.getString("data")))
                }
        }

        // Returns the rules parsed from the server's reply, not the argument passed in.
        fun save(rules: PickupRules): PickupRules =
            CoreNetwork.createService(PickupRulesApi::class.java, CoreNetwork.currentBaseUrl())
                .save(rules)
                .timeout(20L, TimeUnit.SECONDS)
                .blockingGet()
                .use { response ->
                    val root = JSON.parseObject(response.string())
                    if (root.getInteger("code") != 0 || root.getBoolean("ok") == false) {
                        throw IllegalStateException(root.toJSONString())
                    }
                    PickupJson.rules(requireNotNull(root.getString("data")))
                }
    }
}
