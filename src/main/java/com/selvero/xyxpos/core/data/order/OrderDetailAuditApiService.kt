/*
 * Retrofit endpoints, each returning the raw ResponseBody in an RxJava Single, so callers parse
 * responses themselves. auditDetail sends a caller-built RequestBody via PUT.
 */
package com.selvero.xyxpos.core.data.order

import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

interface OrderDetailAuditApiService {

    @GET("/business/rest/app/order/orderInfo/{orderId}")
    fun fetchOrderDetail(@Path("orderId") orderId: Long): Single<ResponseBody>

    @GET("/business/rest/app/desk/getDeskRecord/{orderId}")
    fun fetchDeskRecord(@Path("orderId") orderId: Long): Single<ResponseBody>

    @GET("/business/rest/app/order/inProgressOrder")
    fun fetchInProgressOrders(): Single<ResponseBody>

    @PUT("/business/rest/app/order/detailAudit")
    fun auditDetail(@Body body: RequestBody): Single<ResponseBody>

    /**
     * Unlike the other paths, this one lacks the /rest/app segment and is keyed by a detail id
     * rather than an order id.
     */
    @GET("/business/orderInfoDetail/info/{detailId}")
    fun fetchApprovalBatch(@Path("detailId") detailId: Long): Single<ResponseBody>
}
