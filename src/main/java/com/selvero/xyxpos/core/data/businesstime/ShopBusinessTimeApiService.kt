/*
 * Retrofit endpoints for shop business-time records, each returning the raw response body as an
 * RxJava Single for the caller to parse.
 */
package com.selvero.xyxpos.core.data.businesstime

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ShopBusinessTimeApiService {
    @GET("/organize/rest/app/shopBusinessTimeRecord/lastInfo")
    fun getLastInfo(): Single<ResponseBody>

    @GET("/organize/rest/app/shopBusinessTimeRecord/lastDetail/{businessDate}")
    fun getLastDetail(@Path("businessDate") businessDate: String): Single<ResponseBody>

    /**
     * Sends shopId as deptId, the page number as current and the page size as size.
     */
    @GET("/organize/shopBusinessTimeRecord/page")
    fun getHistory(
        @Query("deptId") shopId: Long,
        @Query("current") page: Int,
        @Query("size") size: Int
    ): Single<ResponseBody>
}
