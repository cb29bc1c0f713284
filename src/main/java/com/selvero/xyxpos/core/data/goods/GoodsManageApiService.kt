/*
 * Declares Retrofit PUT endpoints for goods management, each returning an RxJava Single of the raw
 * response body. setInventory sends a request object as its body, while the status endpoints put
 * an id and a boolean into the path, so the URL carries true or false.
 */
package com.selvero.xyxpos.core.data.goods

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.Path

interface GoodsManageApiService {

    /**
     * The leading slash makes Retrofit resolve these paths from the base URL's host, dropping any
     * path the base URL carries.
     */
    @PUT("/business/rest/app/goods/setInventory")
    fun setInventory(@Body request: GoodsInventoryUpdateRequest): Single<ResponseBody>

    @PUT("/business/rest/app/goods/updateGoodsPackageStatus/{id}/{status}")
    fun updateGoodsPackageStatus(
        @Path("id") id: Long,
        @Path("status") status: Boolean
    ): Single<ResponseBody>

    @PUT("/business/rest/app/goods/updateGoodsStatus/{id}/{status}")
    fun updateGoodsStatus(
        @Path("id") id: Long,
        @Path("status") status: Boolean
    ): Single<ResponseBody>

    @PUT("/business/rest/app/goods/updateGoodsIngredientStatus/{id}/{status}")
    fun updateGoodsIngredientStatus(
        @Path("id") id: Long,
        @Path("status") status: Boolean
    ): Single<ResponseBody>

    @PUT("/business/rest/app/goods/updateGoodsPracticeStatus/{id}/{status}")
    fun updateGoodsPracticeStatus(
        @Path("id") id: Long,
        @Path("status") status: Boolean
    ): Single<ResponseBody>
}
