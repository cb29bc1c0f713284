/*
 * Relays app updates across devices in a sync group: a host fetches the update directly, while
 * every other device pulls the master's own installed APK through device-control requests.
 * initialize hooks CoreAppUpdateManager's providers to captureSource, which pins the current
 * master fence and builds a CoreAppUpdateSource for either path. On the master, execute answers
 * APP_UPDATE_META and APP_UPDATE_CHUNK, re-checking before and after each request that this device
 * is still the serving master. installedPackage hashes the APK and keeps the result in the
 * volatile installed field; initialize must run before captureSource or execute because context is
 * lateinit.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.util.Base64

import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.download.CoreDownloadRoute
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.core.update.CoreAppUpdateSource
import com.selvero.xyxpos.core.update.CoreAppUpdateTargetChangedException
import com.selvero.xyxpos.core.update.appUpdateManifestUrl
import com.selvero.xyxpos.core.update.appUpdateScope
import com.selvero.xyxpos.core.util.InstalledAppVersion
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

object DeviceAppUpdateRelay {
    /**
     * Must run once before any update work; the identity provider yields null while no
     * device-control request is published.
     */
    fun initialize(application: Context) {
        context = application.applicationContext
        CoreAppUpdateManager.sourceProvider = { host -> captureSource(host) }
        CoreAppUpdateManager.sourceIdentityProvider = {
            OrderSyncTaskService.publishedDeviceControlRequest()
                ?.let { Triple(it.runtimeInstanceId, it.token, it.readMasterFence()) }
        }
    }

    /**
     * The default argument captures a fresh request context on each call, so each source is tied
     * to the master and role present when it was built.
     */
    internal fun captureSource(
        host: Boolean,
        original: DeviceControlRequestContext = OrderSyncTaskService.captureDeviceControlRequest(),
    ): CoreAppUpdateSource {
        // The fence read here is pinned; every later check compares against this token, so a
        // leadership change makes the source fail instead of switching masters.
        val token = original.readMasterFence() ?: error("APP_UPDATE_MASTER_UNKNOWN")
        // The block throws APP_UPDATE_SOURCE_CHANGED when the published host flag differs from
        // host or the fence has moved off the pinned token.
        val context = original.withExecutionValidation {
            val decision = checkNotNull(original.readPublishedRole())
            if (
                decision.localProfile.isHost != host ||
                original.readMasterFence() != token
            ) {
                error("APP_UPDATE_SOURCE_CHANGED host=$host token=${original.token} fence=$token role=$decision")
            }
        }
        // Host path: each open re-checks the context and downloads the URL directly.
        if (host) {
            return CoreAppUpdateSource(
                { url ->
                    context.requireCurrent()
                    CoreDownloadManager.open(
                        url = url,
                        route = CoreDownloadRoute.DIRECT,
                        purpose = "app-update-host",
                    )
                },
                appUpdateScope(context.token.shopId, "PROD", "OUV"),
                cancellation = context::requireCurrent,
            )
        }
        // Only a request for exactly this URL is answered from the master's META reply; any other
        // URL is treated as the APK.
        val manifestUrl = appUpdateManifestUrl("PROD", "OUV")
        // Last offer fetched from the master; APK downloads must match it.
        var offer: JSONObject? = null
        // Requires the manifest to have been opened first, because offer is set only there; the
        // APK URL must equal the offer's url.
        fun openApk(url: String, offset: Long, stateCommit: Boolean): CorePublicResource {
            context.requireCurrent()
            val expected = offer ?: error("APP_UPDATE_OFFER_MISSING")
            check(url == expected.getString("url")) {
                "APP_UPDATE_OFFER_MISMATCH url=$url offer=$expected"
            }
            // Length and digest come from the offer; a whole-file digest check runs only for full
            // downloads, not for range resumes.
            return DevicePublicResourceRelay.openChunks(
                master = token.leaderSn,
                action = "APP_UPDATE_CHUNK",
                url = url,
                length = expected.getLong("length"),
                digest = expected.getString("sha256"),
                startOffset = offset,
                request = context,
                verifyWholeDigest = stateCommit,
            )
        }
        return CoreAppUpdateSource(
            openResource = { url ->
                context.requireCurrent()
                if (url == manifestUrl) {
                    runBlocking(Dispatchers.IO) {
                        // Blocks the calling thread on IO; the full reply is kept as offer while
                        // only its manifest string is returned as the resource bytes.
                        OrderSyncTaskService.requestDeviceControl(
                            masterSn = token.leaderSn,
                            action = "APP_UPDATE_META",
                            body = JSONObject(),
                            context = context,
                        )
                    }.also { context.requireCurrent() }
                        .let { response -> response.getString("manifest").also { offer = response } }
                        .toByteArray()
                        .let {
                            CorePublicResource(
                                input = ByteArrayInputStream(it),
                                length = it.size.toLong(),
                            )
                        }
                } else {
                    // A full download from offset 0, with whole-digest verification.
                    openApk(url, 0L, stateCommit = true)
                }
            },
            scope = appUpdateScope(context.token.shopId, "PROD", "OUV"),
            openRangeResource = { url, offset -> openApk(url, offset, false) },
            beforeInstall = { packageName, versionName, apkLength, apkSha256 ->
                context.requireCurrent()
                val current = runBlocking(Dispatchers.IO) {
                    // Fetches the offer again right before install and compares its first infoList
                    // entry, length and sha256 (case-insensitive) with the downloaded APK.
                    OrderSyncTaskService.requestDeviceControl(
                        masterSn = token.leaderSn,
                        action = "APP_UPDATE_META",
                        body = JSONObject(),
                        context = context,
                    )
                }
                val info = JSONObject(current.getString("manifest"))
                    .getJSONArray("infoList")
                    .getJSONObject(0)
                if (
                    info.getString("packageName") != packageName ||
                    info.getString("versionName") != versionName ||
                    current.getLong("length") != apkLength ||
                    !current.getString("sha256").equals(apkSha256, ignoreCase = true)
                ) {
                    // Raised when the master's package no longer matches the download, for example
                    // after the master installed a newer APK.
                    throw CoreAppUpdateTargetChangedException(
                        "APP_UPDATE_INSTALL_TARGET_CHANGED offer=$current " +
                            "version=$versionName length=$apkLength sha256=$apkSha256"
                    )
                }
                context.requireCurrent()
            },
            cancellation = context::requireCurrent,
        )
    }

    /**
     * Master-side handler for requests from other devices; validate runs before, repeatedly during
     * hashing, and after the action.
     */
    fun execute(
        action: String,
        body: JSONObject,
        request: DeviceControlRequestContext,
    ): JSONObject {
        val token = checkNotNull(request.readMasterFence())
        validate(request, token)
        // Passing validate into the hashing loop makes a long digest abort once this device stops
        // being the serving master.
        val packageData = installedPackage { validate(request, token) }
        val result = when (action) {
            "APP_UPDATE_META" -> packageData.offer(context.packageName)
            "APP_UPDATE_CHUNK" -> {
                // A chunk request must name the current url and sha256, so requests based on an
                // older offer are rejected.
                check(body.getString("url") == packageData.url && body.getString("sha256") == packageData.sha256) {
                    "APP_UPDATE_PACKAGE_CHANGED request=$body current=${packageData.url}"
                }
                val offset = body.getLong("offset")
                val length = body.getInt("size")
                // Offset must lie inside the file and size must be 1 to 131072 bytes.
                check(offset >= 0 && offset < packageData.file.length() && length in 1..131_072)
                // The last chunk is shortened: with a 300000-byte file, offset 262144 and size
                // 131072, min(131072, 37856) gives 37856 bytes.
                val bytes = ByteArray(minOf(length.toLong(), packageData.file.length() - offset).toInt())
                RandomAccessFile(packageData.file, "r").use { source ->
                    source.seek(offset)
                    source.readFully(bytes)
                }
                JSONObject()
                    .put("offset", offset)
                    .put("body", Base64.encodeToString(bytes, Base64.NO_WRAP))
            }
            else -> error("UNKNOWN_APP_UPDATE_ACTION action=$action")
        }
        // Checked again after reading, so no chunk is returned if the role or fence changed during
        // the read.
        validate(request, token)
        return result
    }

    /**
     * Serving is allowed only while the role is ready, this device is host, its sn equals the
     * fence's leaderSn and the fence is unchanged.
     */
    private fun validate(context: DeviceControlRequestContext, token: SyncLeaderFenceToken) {
        context.requireCurrent()
        val decision = checkNotNull(context.readPublishedRole())
        check(
            decision.ready &&
                decision.localProfile.isHost == true &&
                decision.localProfile.sn == token.leaderSn &&
                context.readMasterFence() == token
        ) {
            "APP_UPDATE_NOT_SERVING_MASTER token=${context.token} fence=$token role=$decision"
        }
    }

    /**
     * The cache is reused only if the base path matches and the served file still has the recorded
     * length and modification time; otherwise everything is re-hashed.
     */
    private fun installedPackage(validate: () -> Unit): InstalledPackage {
        val base = File(context.applicationInfo.sourceDir)
        installed?.takeIf {
            it.basePath == base.absolutePath &&
                it.file.isFile &&
                it.file.length() == it.length &&
                it.file.lastModified() == it.modified
        }?.let { return it }
        // This version string names the local folder, becomes versionName, and supplies
        // versionCode in offer.
        val version = InstalledAppVersion.resolve(context)
        val baseSha256 = digest(base, validate)
        // Prefer a previously downloaded copy of the same APK if one is kept locally.
        val file = File(context.filesDir, "app-update/$version")
            .listFiles()
            .orEmpty()
            .firstOrNull { it.isFile && it.extension == "apk" && it.length() == base.length() && digest(it, validate) == baseSha256 }
        // Checked after the scan, so a result computed after losing the master role is not cached.
        validate()
        val source = file ?: base
        val packageData = InstalledPackage(
            base.absolutePath,
            source,
            version,
            baseSha256,
            source.length(),
            source.lastModified(),
        )
        // Written without a lock; concurrent callers may both compute, and the last write wins.
        installed = packageData
        return packageData
    }

    /**
     * validate runs before every read of up to 65536 bytes, so cancellation takes effect between
     * blocks.
     */
    private fun digest(file: File, validate: () -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                validate()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHexString()
    }

    private data class InstalledPackage(
        val basePath: String,
        val file: File,
        val version: String,
        val sha256: String,
        val length: Long,
        val modified: Long,
    ) {
        /**
         * The .invalid host only identifies the package by hash; its bytes are served through
         * APP_UPDATE_CHUNK, not fetched from this URL.
         */
        val url: String
            get() = "https://app-update.invalid/$sha256/base.apk"

        /**
         * versionCode is the part after the last dot, for example 27 for "1.4.27"; a non-numeric
         * part makes toLong throw.
         */
        fun offer(packageName: String): JSONObject = JSONObject()
            .put("url", url)
            .put("length", length)
            .put("sha256", sha256)
            .put(
                "manifest",
                JSONObject().put(
                    "infoList",
                    JSONArray().put(
                        JSONObject()
                            .put("packageName", packageName)
                            .put("versionName", version)
                            .put("versionCode", version.substringAfterLast('.').toLong())
                            .put("sha256", sha256)
                            .put("apkName", "base.apk")
                            .put("apkUrl", url)
                            .put("fileSize", length)
                    )
                ).toString(),
            )

    }

    /**
     * Set by initialize; accessing it earlier throws.
     */
    private lateinit var context: Context

    /**
     * Caches the hashed package between requests; volatile so every thread sees the latest value.
     */
    @Volatile
    private var installed: InstalledPackage? = null
}
