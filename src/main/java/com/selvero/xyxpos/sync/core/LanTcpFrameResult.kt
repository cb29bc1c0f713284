/*
 * Holds one frame's outcome: optional reply bytes and whether to close afterwards.
 */
package com.selvero.xyxpos.sync.core

internal data class LanTcpFrameResult(
    val response: ByteArray? = null,
    val closeAfterResponse: Boolean = false
)
