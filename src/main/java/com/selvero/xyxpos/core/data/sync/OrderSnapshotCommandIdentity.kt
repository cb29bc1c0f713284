/*
 * Derives a repeatable command id from order snapshot JSON by normalizing a parsed copy, hashing
 * it with SHA-256 and prefixing the lowercase hex digest.
 */
package com.selvero.xyxpos.core.data.sync

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import java.security.MessageDigest

object OrderSnapshotCommandIdentity {
    @OptIn(ExperimentalStdlibApi::class)
    fun fromJson(raw: String): String {
        val root = JSON.parseObject(raw)
        root.getJSONArray("processes")
            ?.filterIsInstance<JSONObject>()
            ?.forEach { process ->
                listOf("sourceDeskName", "targetDeskName").forEach { key ->
                    if (process[key] == null) process.remove(key)
                }
            }
        // Blanking the sender, timing and leader fields gives two sends of the same command
        // content the same id.
        root["sourceDisplayName"] = ""
        root["sentAt"] = ""
        root["commandId"] = ""
        root["leaderSn"] = ""
        root["leaderEpoch"] = 0L
        root["leaderLeaseId"] = ""
        val normalized = JSON.toJSONString(
            root,
            SerializerFeature.MapSortField,
            SerializerFeature.WriteMapNullValue
        )
        return "order-command-" + MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray())
            .toHexString()
    }
}
