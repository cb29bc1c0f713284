package com.selvero.xyxpos.core.data.systemconfig

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET

/**
 * System configuration of the backend; the raw body is parsed by [SystemConfigRemoteRepository].
 */
interface SystemConfigApiService {
    /** The system configuration, whose data carries the member registration urlPrefix. */
    @GET("/admin/rest/app/systemConfig/getInfo")
    fun getInfo(): Single<ResponseBody>
}
