package com.selvero.xyxpos.core.download

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.network.CorePublicResourceRouter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 下载的取数路径。
 */
enum class CoreDownloadRoute {
    /**
     * From the resource's own address; a bound slave, which reaches it only through its master,
     * gets it relayed (CorePublicResourceRouter).
     */
    DIRECT
}

/**
 * 下载日志：失败只记录，不中断调用方。
 */
object CoreDownloadLog {
    fun w(tag: String, message: String, failure: Throwable) {
        CoreLogger.w(tag, "$message error=${failure.javaClass.simpleName}: ${failure.message.orEmpty()}")
    }
}

/**
 * 公开资源下载（HTTP GET）：打开为流，或写入目标文件。
 *
 * Blocking; call it off the main thread. A non-2xx answer throws IOException. On a bound slave the
 * resource comes through the master instead (CorePublicResourceRouter).
 */
object CoreDownloadManager {
    private const val TAG = "CoreDownload"
    private const val CONNECT_TIMEOUT_MILLIS = 15_000
    private const val READ_TIMEOUT_MILLIS = 30_000
    private const val BUFFER_BYTES = 64 * 1024

    /** Opens [url]; closing the resource's input releases the connection. */
    fun open(
        url: String,
        route: CoreDownloadRoute = CoreDownloadRoute.DIRECT,
        purpose: String = ""
    ): CorePublicResource {
        CorePublicResourceRouter.openRelayed(url)?.let { relayed ->
            CoreLogger.network(TAG, "打开下载 route=$route relayed purpose=$purpose url=$url length=${relayed.length}")
            return relayed
        }
        val connection = connect(url)
        CoreLogger.network(TAG, "打开下载 route=$route purpose=$purpose url=$url length=${connection.contentLengthLong}")
        return CorePublicResource(connection.inputStream, connection.contentLengthLong)
    }

    /**
     * Writes [url] into [targetFile], replacing it. [expectedBytes] gets the announced length
     * (-1 when unknown) before any byte is written; more than [maxBytes] fails the download, and
     * [validate] runs before every chunk so the caller can abort it by throwing.
     */
    fun writeTo(
        url: String,
        targetFile: File,
        route: CoreDownloadRoute = CoreDownloadRoute.DIRECT,
        tag: String = "",
        maxBytes: Long = Long.MAX_VALUE,
        expectedBytes: ((Long) -> Unit)? = null,
        validate: (() -> Unit)? = null
    ) {
        validate?.invoke()
        val relayed = CorePublicResourceRouter.openRelayed(url)
        val connection = if (relayed == null) connect(url) else null
        try {
            val announced = relayed?.length ?: connection!!.contentLengthLong
            if (announced > maxBytes) throw IOException("DOWNLOAD_TOO_LARGE bytes=$announced max=$maxBytes url=$url")
            expectedBytes?.invoke(announced)
            targetFile.parentFile?.mkdirs()
            var written = 0L
            (relayed?.input ?: connection!!.inputStream).use { input ->
                FileOutputStream(targetFile, false).use { output ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        validate?.invoke()
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        if (written > maxBytes) throw IOException("DOWNLOAD_TOO_LARGE bytes>$maxBytes url=$url")
                        output.write(buffer, 0, read)
                    }
                    output.fd.sync()
                }
            }
            if (announced >= 0L && written != announced) {
                throw IOException("DOWNLOAD_INCOMPLETE bytes=$written expected=$announced url=$url")
            }
            CoreLogger.network(TAG, "下载完成 route=$route tag=$tag bytes=$written target=${targetFile.absolutePath}")
        } finally {
            relayed?.close()
            connection?.disconnect()
        }
    }

    private fun connect(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
        connection.readTimeout = READ_TIMEOUT_MILLIS
        connection.instanceFollowRedirects = true
        connection.requestMethod = "GET"
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("DOWNLOAD_HTTP_$code url=$url")
        }
        return connection
    }
}
