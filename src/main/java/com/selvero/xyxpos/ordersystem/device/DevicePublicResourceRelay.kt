/*
 * Relays public media cached on a host device to slave devices over the device control channel. On
 * a slave, the router's open hook asks the selected master for RESOURCE_META. It then returns a
 * stream that pulls RESOURCE_CHUNK pieces of at most 128 KiB on demand and checks the whole
 * SHA-256 once the last byte is read. On the host, execute answers those requests from a per-shop
 * file cache, downloading the URL into it first when needed. initialize must run before either
 * side is used, because it sets the lateinit context and cache.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.ui.image.CorePublicMediaOptions
import android.content.Context
import android.os.Looper
import android.util.Base64
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.network.CorePublicResourceRouter
import com.selvero.xyxpos.core.ui.image.CoreCachedPublicImage
import com.selvero.xyxpos.core.ui.image.CorePublicFileCache
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * 把主机缓存的公开素材作为二进制流经设备内部控制通道交给子机。
 *
 * 这里不创建后台 scope。
 */
object DevicePublicResourceRelay {
    // 单次 RESOURCE_CHUNK 请求的最大字节数。
    private const val CHUNK_BYTES = 128 * 1024
    /**
     * Upper bound of 1 GiB on a resource's length; both sides check it, and it is also the
     * download limit.
     */
    private const val MAX_RESOURCE_BYTES = 1024L * 1024L * 1024L
    private lateinit var fileCache: CorePublicFileCache
    private lateinit var context: Context

    fun initialize(application: Context) {
        context = application.applicationContext
        fileCache = CorePublicFileCache(File(context.cacheDir, "master_public_resources"))
        // A device counts as a bound slave when a shop token exists and the local runtime is not
        // known to be a host, so a null runtime state counts as slave.
        CorePublicResourceRouter.setBoundSlave {
            ShopDataScope.captureTokenOrNull() != null &&
                OrderSyncTaskService.currentLocalRuntimeState()?.isHost != true
        }
        // Returns null when there is no shop token or when this device is the ready host for the
        // token's shop, so a host never relays to itself.
        CorePublicResourceRouter.setOpen { url ->
            val token = ShopDataScope.captureTokenOrNull() ?: return@setOpen null
            val local = OrderSyncTaskService.currentLocalRuntimeState()
            if (local?.isHost == true && local.roleReady && local.shopId == token.shopId) return@setOpen null
            // The hook blocks in runBlocking on network calls, so a main-thread caller gets an
            // IOException instead.
            if (Looper.myLooper() == Looper.getMainLooper()) throw IOException("RESOURCE_REQUEST_ON_MAIN")
            if (OrderSyncBridge.masterCommunicationConnectedState.value != true) {
                throw IOException("MASTER_UNAVAILABLE")
            }
            val request = OrderSyncTaskService.captureDeviceControlRequest(token)
            // The master serial comes from the runtime snapshot's selected master peer, and a null
            // at any step gives MASTER_UNAVAILABLE.
            val master = runBlocking(Dispatchers.IO) {
                OrderSyncTaskService.loadRuntimeSnapshot(context)
                    .roleDecision?.selectedMasterPeer?.profile?.sn
            } ?: throw IOException("MASTER_UNAVAILABLE")
            val meta = runBlocking(Dispatchers.IO) {
                OrderSyncTaskService.requestDeviceControl(
                    master,
                    "RESOURCE_META",
                    JSONObject().put("url", url),
                    request
                )
            }
            // Checks the token captured at the start again after the round trip, so a shop switch
            // during the request fails instead of returning a resource.
            ShopDataScope.requireUnchanged(token)
            val length = meta.getLong("length")
            val sha = meta.getString("sha256")
            // Only the digest length is checked here, while openChunks also requires lowercase
            // hex.
            check(length in 1..MAX_RESOURCE_BYTES && sha.length == 64)
            CorePublicResource(
                input = MasterResourceInputStream(master, url, length, sha, request),
                length = length
            )
        }
        // Every Glide load of the app fetches through the relay on a bound slave, from startup on.
        CorePublicMediaOptions.installRelay(context)
    }

    /**
     * Works like the open hook, but the caller supplies the metadata, action and start offset. The
     * reported length is what remains; for example, length 300000 and startOffset 131072 give
     * 168928.
     */
    internal fun openChunks(
        master: String,
        url: String,
        length: Long,
        digest: String,
        request: DeviceControlRequestContext,
        action: String,
        startOffset: Long = 0L,
        verifyWholeDigest: Boolean = true
    ): CorePublicResource {
        check(length in 1..MAX_RESOURCE_BYTES && digest.matches(Regex("[0-9a-f]{64}")) &&
            startOffset in 0 until length)
        val input = MasterResourceInputStream(
            master, url, length, digest, request, action, startOffset, verifyWholeDigest
        )
        return CorePublicResource(input, length - startOffset, close = input::close)
    }

    fun execute(
        action: String,
        body: JSONObject,
        request: DeviceControlRequestContext
    ): JSONObject {
        request.requireCurrent()
        val token = request.token
        val local = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
        // Only the ready host of the request token's shop may serve resources.
        check(local.isHost == true && local.roleReady && local.shopId == token.shopId)
        val url = CoreNetwork.resolvePublicResourceUrl(body.getString("url"))
        // 缓存键按店铺隔离；跨设备完整性由 sha256 校验保证。
        val digest = sha256("${token.shopId}:$url".toByteArray(Charsets.UTF_8))
        // prepare fills a temporary file through download, and read answers from the cached entry
        // with its file and sha256.
        val resource = fileCache.use(
            scopeId = token.shopId,
            key = digest,
            prepare = { temporary, reserve ->
                download(url, temporary, reserve) {
                    // Runs again during the download, so a stale request or a role or shop change
                    // aborts the fill.
                    request.requireCurrent()
                    val current = OrderSyncTaskService.currentLocalRuntimeState()
                    check(
                        current?.isHost == true &&
                            current.roleReady &&
                            current.shopId == token.shopId
                    )
                }
            },
            read = { cached ->
                request.requireCurrent()
                when (action) {
                    "RESOURCE_META" -> JSONObject()
                        .put("length", cached.file.length())
                        .put("sha256", cached.sha256)
                    "RESOURCE_CHUNK" -> {
                        val offset = body.getLong("offset")
                        val size = body.getInt("size")
                        // The caller must name the cached digest, an offset inside the file and a
                        // size of 1 to CHUNK_BYTES.
                        check(
                            body.getString("sha256") == cached.sha256 &&
                                offset in 0 until cached.file.length() && size in 1..CHUNK_BYTES
                        )
                        // The last chunk is shorter; for example, a file of 300000 bytes at offset
                        // 262144 with size 131072 yields 37856 bytes.
                        val bytes = ByteArray(
                            minOf(size.toLong(), cached.file.length() - offset).toInt()
                        )
                        RandomAccessFile(cached.file, "r").use { file ->
                            file.seek(offset)
                            file.readFully(bytes)
                        }
                        // The offset is echoed so the slave can match the reply to its position.
                        JSONObject()
                            .put("offset", offset)
                            .put("body", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    }
                    else -> error("UNKNOWN_RESOURCE_ACTION")
                }
            }
        )
        return resource
    }

    /**
     * Tries a copy from the local image cache first and falls back to the download manager only
     * when that copy returns false.
     */
    private fun download(
        url: String,
        temporary: File,
        reserve: (Long) -> Unit,
        validate: () -> Unit
    ) {
        validate()
        if (CoreCachedPublicImage.copy(
                context,
                url,
                temporary,
                MAX_RESOURCE_BYTES,
                reserve,
                validate
            )
        ) return
        CoreDownloadManager.writeTo(
            url = url,
            targetFile = temporary,
            tag = "master-resource-cache",
            maxBytes = MAX_RESOURCE_BYTES,
            expectedBytes = { bytes -> reserve(if (bytes > 0) bytes else MAX_RESOURCE_BYTES) },
            validate = validate
        )
        CoreLogger.i("DevicePublicResourceRelay", "主机缓存公开素材 url=$url bytes=${temporary.length()}")
    }

    private class MasterResourceInputStream(
        private val master: String,
        private val url: String,
        private val length: Long,
        private val sha256: String,
        private val request: DeviceControlRequestContext,
        private val action: String = "RESOURCE_CHUNK",
        startOffset: Long = 0L,
        verifyWholeDigest: Boolean = true
    ) : InputStream() {
        /**
         * Volatile so that close on another thread sees the in-flight chunk job and can cancel it.
         */
        @Volatile
        private var activeRead: Job? = null
        @Volatile
        private var closed = false
        /**
         * A stream that starts past offset 0 never sees the whole file, so it cannot hash it and
         * gets no digest.
         */
        private val digest = if (startOffset == 0L && verifyWholeDigest) {
            MessageDigest.getInstance("SHA-256")
        } else {
            null
        }
        /**
         * Absolute offset in the resource of the next byte to return.
         */
        private var position = startOffset
        private var buffer = ByteArray(0)
        private var bufferOffset = 0

        override fun read(): Int {
            val one = ByteArray(1)
            // Masks the signed byte to 0..255 so that -1 only ever means end of stream.
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(destination: ByteArray, offset: Int, length: Int): Int {
            if (closed) throw IOException("RESOURCE_STREAM_CLOSED")
            if (offset < 0 || length < 0 || offset > destination.size - length) {
                throw IndexOutOfBoundsException()
            }
            if (length == 0) return 0
            if (position >= this.length) return -1
            // Refills only when the buffer is used up, asking for min(128 KiB, remaining) bytes.
            if (bufferOffset >= buffer.size) {
                val size = minOf(CHUNK_BYTES.toLong(), this.length - position).toInt()
                val response = runBlocking(Dispatchers.IO) {
                    try {
                        // Recording the job before checking closed covers a close that lands just
                        // before the job is registered.
                        activeRead = coroutineContext[Job]
                        if (closed) throw IOException("RESOURCE_STREAM_CLOSED")
                        OrderSyncTaskService.requestDeviceControl(
                            master,
                            action,
                            JSONObject()
                                .put("url", url)
                                .put("offset", position)
                                .put("size", size)
                                .put("sha256", sha256),
                            request
                        )
                    } finally {
                        activeRead = null
                    }
                }
                // Checks again after the blocking call, because close or a stale request may have
                // occurred while it waited.
                if (closed) throw IOException("RESOURCE_STREAM_CLOSED")
                request.requireCurrent()
                // The chunk must start at the current position and be exactly the size requested,
                // or the stream fails.
                check(response.getLong("offset") == position)
                buffer = Base64.decode(response.getString("body"), Base64.NO_WRAP)
                check(buffer.size == size) { "RESOURCE_CHUNK_INCOMPLETE" }
                bufferOffset = 0
            }
            // Here length is the parameter, not the field; it copies the lesser of the request and
            // what is left in the buffer.
            val size = minOf(length, buffer.size - bufferOffset)
            buffer.copyInto(destination, offset, bufferOffset, bufferOffset + size)
            digest?.update(destination, offset, size)
            bufferOffset += size
            position += size
            // On the final byte, the hex digest must equal the expected one. A stream without a
            // digest skips this check.
            if (position == this.length) {
                val actual = digest?.digest()?.toHexString()
                check(actual == null || actual == sha256) {
                    "RESOURCE_DIGEST_MISMATCH expected=$sha256 actual=$actual url=$url"
                }
            }
            return size
        }

        /**
         * Any later read throws RESOURCE_STREAM_CLOSED, and a chunk request in flight is
         * cancelled.
         */
        override fun close() {
            closed = true
            activeRead?.cancel()
        }
    }

    /**
     * Hex-encoded SHA-256, used for the per-shop cache key.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()

}
