/*
 * Builds a stable message id for a member recharge by hashing its identifying fields and its body
 * with SHA-256 into lowercase hex.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import java.security.MessageDigest

object MemberRechargeMessageIdentity {
    fun create(
        shopId: Long,
        generation: Long,
        sourceSn: String,
        businessKey: String,
        body: String,
    ): String {
        // The body is parsed and written out again with sorted keys and null values kept, so the
        // same content gives the same id whatever its original key order.
        val canonicalBody = JSON.toJSONString(
            listOf(shopId, generation, sourceSn, businessKey, JSON.parseObject(body)),
            SerializerFeature.MapSortField,
            SerializerFeature.WriteMapNullValue,
        )
        val digest = MessageDigest.getInstance("SHA-256").digest(canonicalBody.toByteArray())
        return "member-recharge-${digest.joinToString("") { "%02x".format(it) }}"
    }
}
