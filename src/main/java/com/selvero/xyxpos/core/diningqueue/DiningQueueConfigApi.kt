package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.network.CoreBasicDataRequest

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Both calls return raw bodies, so callers parse them; groups pages by current and size.
 */
interface DiningQueueConfigApi {
    /** 排队设置查询。 */
    @CoreBasicDataRequest
    @GET("/business/rest/app/queueSetting")
    fun settings(): Single<ResponseBody>

    /** 排队组配置分页。 */
    @CoreBasicDataRequest
    @GET("/business/rest/app/queueConfig/page")
    fun groups(@Query("current") page: Int, @Query("size") size: Int): Single<ResponseBody>
}
