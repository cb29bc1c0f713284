package com.selvero.xyxpos.core.network

/**
 * The backend answered but its envelope reports a failure ({"code":1,...}, or "ok":false).
 * [msg] is the envelope's message, [data] its data as text, [responseText] the whole body.
 */
class CoreApiBusinessException(
    val code: Int?,
    val msg: String?,
    val data: String?,
    val responseText: String,
) : RuntimeException("backend refused code=$code msg=${msg.orEmpty()} data=${data.orEmpty()}")
