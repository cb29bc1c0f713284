/*
 * Declares the Retrofit endpoint that posts an order report body and emits the raw response once.
 */
package com.selvero.xyxpos.core.data.order

import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

internal interface OrderReportApiService {

    @POST("/business/rest/app/order/sync")
    fun submitOrderReport(@Body body: RequestBody): Single<ResponseBody>
}
