/*
 * Holds one shop's database snapshot version and converts it to and from JSON. `parse` needs all
 * four keys, even though the constructor defaults `minimumRequestVersion` to 0.
 */
package com.selvero.xyxpos.sync.recovery

import org.json.JSONObject

internal data class DatabaseSnapshotVersion(
    val epoch: String, val revision: Long, val schema: Int, val minimumRequestVersion: Long = 0L
) {
    fun json(): JSONObject = JSONObject().put("epoch", epoch).put("revision", revision)
        .put("schema", schema).put("minimumRequestVersion", minimumRequestVersion)
    companion object {
        fun parse(value: JSONObject) = DatabaseSnapshotVersion(
            value.getString("epoch"), value.getLong("revision"), value.getInt("schema"),
            value.getLong("minimumRequestVersion")
        ).also {
            // Rejects a blank epoch, a schema below 1, a negative minimum, or a revision below the
            // minimum.
            require(it.epoch.isNotBlank() && it.revision >= it.minimumRequestVersion && it.minimumRequestVersion >= 0 && it.schema > 0)
        }
    }
}
