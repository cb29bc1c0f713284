/*
 * Retrofit PUT calls on one path that set a desk's use status, either alone or with a desk record
 * sent as the JSON body. Each call returns the raw response as an RxJava Single.
 */
package com.selvero.xyxpos.core.data.desk

import com.alibaba.fastjson.JSONObject

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.Path

interface DeskStatusApiService {
    @PUT("/business/rest/app/desk/updateDeskStatus/{id}/{useStatus}")
    fun changeDeskStatus(
        @Path("id") deskId: Long,
        @Path("useStatus") useStatus: String
    ): Single<ResponseBody>

    @PUT("/business/rest/app/desk/updateDeskStatus/{id}/{useStatus}")
    fun changeDeskStatusWithRecord(
        @Path("id") deskId: Long,
        @Path("useStatus") useStatus: String,
        @Body deskRecord: JSONObject
    ): Single<ResponseBody>
}
