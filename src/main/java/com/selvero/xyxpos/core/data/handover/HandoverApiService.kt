/*
 * Retrofit endpoints for shift handover; each posts a caller-built raw body and returns a Call for
 * the unparsed response.
 */
package com.selvero.xyxpos.core.data.handover

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface HandoverApiService {

    /**
     * The leading slash makes Retrofit resolve this path from the base URL's host root, ignoring
     * any base path.
     */
    @POST("/business/rest/app/handover/shift/open")
    fun openShift(@Body body: RequestBody): Call<ResponseBody>

    @POST("/business/rest/app/handover/report")
    fun submitHandOverReport(@Body body: RequestBody): Call<ResponseBody>
}
