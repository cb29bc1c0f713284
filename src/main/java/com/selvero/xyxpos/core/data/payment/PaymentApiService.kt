/*
 * Retrofit endpoints for creating pay records, polling QRIS status, reception pay, cancelling a
 * payment and updating order flow config. Every call returns an RxJava Single of the raw response
 * body, so callers do their own parsing.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.network.CoreRequestTransmission
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Tag

interface PaymentApiService {
    /**
     * The transmission is attached to the OkHttp request as a tag keyed by its type, and a null
     * value adds no tag.
     */
    @POST("/business/rest/app/payment/createPayRecord")
    fun createPayRecord(
        @Body body: RequestBody,
        @Tag transmission: CoreRequestTransmission? = null
    ): Single<ResponseBody>

    @GET("/pay/rest/app/pay/checkPayStatus/{type}/{invoiceNum}")
    fun getQrisPayStatus(
        @Path("type") type: String,
        @Path("invoiceNum") invoiceNum: String
    ): Single<ResponseBody>

    @PUT("/business/rest/app/payment/receptionPay/{orderId}")
    fun receptionPay(
        @Path("orderId") orderId: Long
    ): Single<ResponseBody>

    @PUT("/business/rest/app/payment/cancelPay/{id}")
    fun cancelPay(
        @Path("id") paymentId: Long
    ): Single<ResponseBody>

    @PUT("/business/orderFlowConfig")
    fun updateOrderFlowConfig(
        @Body body: RequestBody
    ): Single<ResponseBody>
}
