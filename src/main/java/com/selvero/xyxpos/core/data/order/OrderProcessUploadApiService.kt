/*
 * Declares a Retrofit POST that sends a raw request body and returns the raw response as a Call.
 */
package com.selvero.xyxpos.core.data.order

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface OrderProcessUploadApiService {
    @POST("/business/rest/app/order/process")
    fun uploadProcess(@Body body: RequestBody): Call<ResponseBody>
}
