/*
 * Checks a deptId read from a member profile against the shop a request was made for.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSONObject

object MemberResponseShopIdParser {
    /**
     * 会员业务链路允许接口不回传 deptId，但一旦回传非空值，就必须与当前请求门店一致。
     * 缺失时使用当前请求门店，出现非空不匹配时返回 null。
     */
    fun resolveApiDeptId(
        declaredShopId: Long?,
        requestShopId: Long
    ): Long? {
        if (requestShopId <= 0L) return null
        if (declaredShopId == null) return requestShopId
        return declaredShopId.takeIf { it > 0L && it == requestShopId }
    }

    fun declaredShopId(profile: JSONObject): Long? {
        val deptId = profile["deptId"] ?: return null
        // A present but non-numeric deptId becomes 0, which resolveApiDeptId rejects, while a
        // missing key gives null and is accepted.
        return deptId.toString().toLongOrNull() ?: 0L
    }
}
