/*
 * Serves the ijk player's random-access reads of an ad video over one reusable Media3 HTTP
 * connection. readAt keeps reading the open stream while each request continues where the last one
 * ended, and reopens at the requested offset otherwise. getSize opens at byte 0 when nothing is
 * open, so that the length becomes known. Failures are logged, close the connection and are
 * rethrown.
 */
package com.selvero.xyxpos.core.media

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.IOException
import tv.danmaku.ijk.media.player.misc.IMediaDataSource

/**
 * 广告 HTTP(S) 数据源
 *
 * 统一承载 ijk 播放器按需下发的 HTTP 读取请求
 * 处理顺序读取、跳转后重新建立连接以及解码器主动关闭时的收尾逻辑
 *
 * @param uri 广告视频地址
 */
class CoreAdHttpDataSource(
    private val uri: Uri
) : IMediaDataSource {
    private val source =
        DefaultHttpDataSource
            .Factory()
            .setAllowCrossProtocolRedirects(true)
            .createDataSource()

    /** 当前连接位置 */
    private var position = -1L

    /** 服务端返回的内容总长度 */
    private var length = -1L

    override fun readAt(
        position: Long,
        buffer: ByteArray,
        offset: Int,
        size: Int
    ): Int {
        if (size == 0) return 0
        val length = this.length
        // With a known length, a read at or past the end returns -1 without a request; an unknown
        // length (-1) skips this check.
        if (length >= 0L && position >= length) {
            return -1
        }

        return readFromHttp(position) {
            // A seek, or the first read after close has reset position to -1, reopens the
            // connection at the requested offset.
            if (this.position != position) openAt(position)
            source.read(buffer, offset, size).also { read ->
                if (read > 0) this.position += read
            }
        }
    }

    override fun getSize(): Long = readFromHttp(0) {
        if (position < 0) openAt(0)
        length
    }

    override fun close() {
        position = -1
        source.close()
    }

    /**
     * 从指定读取位置重新建立 HTTP 连接
     */
    private fun openAt(pos: Long) {
        close()
        val opened = source.open(DataSpec.Builder().setUri(uri).setPosition(pos).build())
        position = pos
        // open returns the bytes left from pos, so opening at 1000 with 4000 bytes left gives
        // length 5000; an unknown result keeps the old length.
        if (opened >= 0) length = pos + opened
    }

    /**
     * 执行广告读取并在失败时完成连接收尾
     */
    private inline fun <T> readFromHttp(
        position: Long,
        read: () -> T
    ): T =
        try {
            read()
        } catch (error: IOException) {
            CoreLogger.e(
                "CoreAdHttpDataSource",
                "广告读取失败 url=$uri position=$position",
                error
            )
            try {
                close()
            } catch (closeError: IOException) {
                CoreLogger.e(
                    "CoreAdHttpDataSource",
                    "广告连接关闭失败 url=$uri position=$position",
                    closeError
                )
            }
            throw error
        }
}
