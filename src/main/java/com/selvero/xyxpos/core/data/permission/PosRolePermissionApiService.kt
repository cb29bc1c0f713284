/*
 * Retrofit endpoints that return raw response bodies as RxJava Singles: one lists roles, the other
 * fetches one role's menu, with the role id placed in the path.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.network.CoreBasicDataRequest
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path

interface PosRolePermissionApiService {

    @CoreBasicDataRequest
    @GET("/admin/rest/sys/role/list")
    fun listRoles(): Single<ResponseBody>

    @CoreBasicDataRequest
    @GET("/admin/rest/sys/role/getRoleMenu/{roleId}")
    fun getRoleMenu(@Path("roleId") roleId: Long): Single<ResponseBody>
}
