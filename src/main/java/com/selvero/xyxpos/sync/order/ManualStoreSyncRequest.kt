/*
 * Writes manual store sync tasks and an optional role request id into a JSON request body and
 * validates them when reading back. readFrom enforces the entry count, the task kind, the UUID
 * form of each id, and uniqueness of both tasks and ids.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Reads and writes manual store sync metadata in a request body. */
internal object ManualStoreSyncRequest {
    private const val KEY = "manualStoreItems"
    private const val ROLE_REQUEST = "manualRoleRequestId"

    fun writeTo(body: JSONObject, items: ManualStoreItems): JSONObject {
        val values = JSONArray()
        items.tasks.forEach { (task, requestId) ->
            values.put(JSONObject().put("task", task.name).put("requestId", requestId))
        }
        // A missing role id is written as JSON null so that readFrom's isNull check sees it.
        return body.put(KEY, values).put(ROLE_REQUEST, items.roleRequestId ?: JSONObject.NULL)
    }

    fun isPresent(body: JSONObject): Boolean = body.has(KEY)

    fun readFrom(body: JSONObject): ManualStoreItems {
        val array = body.getJSONArray(KEY)
        require(array.length() in 0..RealDataSyncTask.manualStoreTasks.size) { "手动同步资料项数量无效" }
        val tasks = linkedMapOf<RealDataSyncTask, String>()
        repeat(array.length()) { index ->
            val item = array.getJSONObject(index)
            val task = requireNotNull(RealDataSyncTask.fromName(item.getString("task")))
            val requestId = item.getString("requestId")
            // The UUID round trip accepts only the canonical lowercase form. A repeated id fails
            // the values check, and a repeated task fails because put returns the earlier id.
            require(
                task in RealDataSyncTask.manualStoreTasks &&
                    UUID.fromString(requestId).toString() == requestId &&
                    requestId !in tasks.values &&
                    tasks.put(task, requestId) == null,
            ) { "手动同步资料项或回执标识无效 task=$task" }
        }
        // org.json's isNull is also true when the key is absent, so a body without a role id reads
        // as null.
        val roleRequestId = if (body.isNull(ROLE_REQUEST)) {
            null
        } else {
            body.getString(ROLE_REQUEST).also { requestId ->
                require(
                    UUID.fromString(requestId).toString() == requestId &&
                        requestId !in tasks.values,
                ) { "手动权限同步标识无效" }
            }
        }
        // An empty task list is valid only when a role request id is present.
        require(tasks.isNotEmpty() || roleRequestId != null) { "手动同步缺少资料项" }
        return ManualStoreItems(tasks, roleRequestId)
    }
}
