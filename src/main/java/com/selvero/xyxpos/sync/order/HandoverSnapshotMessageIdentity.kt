/*
 * Derives a stable message identifier for a handover snapshot by hashing the shop, generation,
 * source serial and a canonical re-encoding of the JSON body with SHA-256, then prefixing it with
 * "handover-".
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import java.security.MessageDigest

internal object HandoverSnapshotMessageIdentity {
    fun create(shopId: Long, generation: Long, sourceSn: String, body: String): String {
        val root = JSON.parseObject(body)
        // Sorting keys and writing nulls makes bodies that differ only in key order hash to the
        // same identifier.
        val encodedBody = JSON.toJSONString(
            root,
            SerializerFeature.MapSortField,
            SerializerFeature.WriteMapNullValue,
        )
        val encodedIdentity = JSON.toJSONString(
            listOf(shopId, generation, sourceSn, encodedBody),
        )
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(encodedIdentity.toByteArray(Charsets.UTF_8))
        return "handover-${digest.toHexString()}"
    }
}
