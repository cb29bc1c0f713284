package com.selvero.xyxpos.core.network.push

/**
 * One backend push message: {type, action, target, api, batchNo, dataId, content, env, createTime}.
 * [api] is the backend path to read the changed data from, [dataId] the changed record, [content]
 * the message payload as text and [env] the backend environment that sent it.
 */
data class BackendPushMessage(
    val type: BackendPushMessageType,
    val action: BackendPushActionType,
    val target: String,
    val api: String,
    val batchNo: String,
    val dataId: String,
    val content: String,
    val env: String,
    val createTime: String,
)
