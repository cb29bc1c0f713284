package com.selvero.xyxpos.core.network

import java.io.Closeable
import java.io.InputStream

/**
 * An opened public resource: its stream and length in bytes (-1 when unknown). Closing it runs
 * [close], which closes the stream unless the opener says otherwise.
 */
class CorePublicResource(
    val input: InputStream,
    val length: Long,
    private val close: () -> Unit = input::close,
) : Closeable {
    override fun close() {
        close.invoke()
    }
}
