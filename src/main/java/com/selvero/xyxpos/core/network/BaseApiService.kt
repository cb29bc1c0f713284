package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSONObject
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/** Path of the device activation check; every device may call it, with or without a token. */
internal const val DEVICE_ACTIVATION_PATH = "/admin/rest/app/device/checkDeviceActiveStatus"

/**
 * Device identity and shop device list on the backend.
 */
interface BaseApiService {
    /**
     * Activation of the device with hardware serial [number]. An active device gets an OAuth body
     * (access_token, expires_in, deviceId, sn, shopId); an inactive one HTTP 401 with data
     * bad_credentials or username_not_found, or active:false.
     */
    @POST(DEVICE_ACTIVATION_PATH)
    fun checkDeviceActiveStatus(
        @Query("number") number: String,
        @Query("clientType") clientType: String,
    ): Observable<JSONObject>

    /** Devices of the shop named by the request's shop header, in an envelope with a data array. */
    @GET("/admin/rest/app/device/getDeviceListByShopId")
    fun getDeviceListByShopId(): Observable<ResponseBody>

    /** Unbinds the serial numbers in the JSON array body; data true when done. */
    @PUT("/admin/rest/app/device/unbindDevices")
    fun unbindDevices(@Body body: RequestBody): Observable<ResponseBody>

    /** Sets type and host flag of devices ([{"id","type","host"}]); data true when done. */
    @PUT("/admin/rest/app/device/batchSetDeviceType")
    fun batchSetDeviceType(@Body body: RequestBody): Observable<ResponseBody>
}
