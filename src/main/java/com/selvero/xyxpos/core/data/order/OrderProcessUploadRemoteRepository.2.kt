package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.network.CoreResponseBodyParser

fun requireOrderProcessUploadAcknowledged(rawBody: String) {
    val response = CoreResponseBodyParser.requireSuccess(rawBody)
    // Only a Boolean true counts as acknowledged; missing data or the string "true" throws.
    if (response.body["data"] != true) {
        throw IllegalStateException(response.msg.ifBlank { "后台未确认订单流程上传成功" })
    }
}
