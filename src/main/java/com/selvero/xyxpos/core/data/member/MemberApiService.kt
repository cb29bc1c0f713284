/*
 * Declares the member module's HTTP endpoints for Retrofit. Every call returns a Single of the raw
 * ResponseBody, which leaves parsing to callers. Member creation and updates, lookups, balance
 * queries and email verification codes all go through this interface.
 */
package com.selvero.xyxpos.core.data.member

import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 会员模块 Retrofit 接口。
 */
interface MemberApiService {
    /**
     * Paged member search for one shop; Retrofit leaves keyword out of the query when it is null.
     */
    @GET("/member/rest/mem/user/pageInfo")
    fun getMemberList(
        @Query("shopId") shopId: Long,
        @Query("current") current: Int,
        @Query("size") size: Int,
        @Query("keyword") keyword: String?
    ): Single<ResponseBody>

    /**
     * Unlike getMemberList, sends no shop, paging or keyword parameters.
     */
    @GET("/member/rest/mem/user/page")
    fun getPromotionList(): Single<ResponseBody>

    /**
     * Carries the X-Core-Skip-Common-Params header, as does updateMemberInfo; the other calls here
     * do not.
     */
    @Headers("X-Core-Skip-Common-Params: true")
    @GET("/member/memBalance/details")
    fun getMemberBalanceDetails(@Query("id") id: Long): Single<ResponseBody>

    /**
     * Sends the caller-built RequestBody as the POST body.
     */
    @POST("/member/rest/mem/user")
    fun createMember(@Body body: RequestBody): Single<ResponseBody>

    /**
     * Uses PUT with the caller-built body and, like getMemberBalanceDetails, the
     * skip-common-params header.
     */
    @Headers("X-Core-Skip-Common-Params: true")
    @PUT("/member/rest/mem/user/updateInfoById")
    fun updateMemberInfo(@Body body: RequestBody): Single<ResponseBody>

    /** body: POST /member/rest/mem/user/checkMemberInfo */
    @POST("/member/rest/mem/user/checkMemberInfo")
    fun checkMemberPassword(@Body body: RequestBody): Single<ResponseBody>

    /** 邮箱验证码发送 */
    @POST("/middleware/sys/open/sendCode/{codeType}")
    fun getEmailCode(
        @Path("codeType") codeType: String,
        @Query("email") email: String
    ): Single<ResponseBody>

    /** 邮箱验证码校验 */
    @POST("/middleware/sys/open/checkCode/{codeType}")
    fun checkEmailCode(
        @Path("codeType") codeType: String,
        @Query("email") email: String,
        @Query("code") code: String
    ): Single<ResponseBody>

    /** body: POST /member/rest/mem/user/setEmail */
    @POST("/member/rest/mem/user/setEmail")
    fun setMemberEmail(@Body body: RequestBody): Single<ResponseBody>

    /** 精确匹配会员：GET /member/rest/mem/user/getMemberInfo */
    @GET("/member/rest/mem/user/getMemberInfo")
    fun getMemberPrecise(
        @Query("shopId") shopId: Long,
        @Query("phone") phone: String,
        @Query("email") email: String,
        @Query("memberNo") memberNo: String
    ): Single<ResponseBody>

    /** 会员积分/余额流水，path: /member/rest/mem/user/getMemBalance */
    @GET("/member/rest/mem/user/getMemBalance")
    fun getMemberBalanceList(
        @Query("current") current: Int,
        @Query("size") size: Int,
        @Query("vipId") vipId: Long?,
        @Query("type") type: String?,
        @Query("beginDate") beginDate: String?,
        @Query("endDate") endDate: String?,
        @Query("action") action: String?
    ): Single<ResponseBody>

    /**
     * Looks the member up by a numeric id placed in the path.
     */
    @GET("/member/rest/mem/user/getMemInfoById/{id}")
    fun getMemberById(@Path("id") id: Long): Single<ResponseBody>

    /**
     * Resolves a member from a dynamic code placed in the path; Retrofit URL-encodes the value by
     * default.
     */
    @GET("/member/rest/mem/user/getMemIdByCode/{dynamicCode}")
    fun getMemberByDynamicCode(@Path("dynamicCode") dynamicCode: String): Single<ResponseBody>
}
