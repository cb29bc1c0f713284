/*
 * Runs one update check at a time on a background scope and, when allowed, carries it through to
 * the system installer. check claims the working flag and launches run. run fetches the manifest
 * through CoreMasterRoutedCheckWorker, compares versions, downloads into a resumable .part file,
 * and checks length, SHA-256 and trust. It then waits until no business work is active and hands
 * the file to CoreAppInstallConfirmationAuthority. Each stage publishes a phase to
 * CoreAppUpdateProgress, and source.cancellation() is called between steps and inside every copy
 * loop.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.packageinstall.CoreApkTrustVerifier
import com.selvero.xyxpos.core.util.InstalledAppVersion
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 升级执行器：取清单 → 比较版本 → 下载并校验安装包 → 交给系统安装。
 *
 * One check runs at a time. The manifest is {"infoList":[{packageName, versionName, versionCode,
 * sha256, apkName, apkUrl, fileSize}]}; the entry for this package is used. Downloads are kept
 * under filesDir/app-update/<version>/ so a later check (or the master relay) can reuse them.
 */
internal object CoreAppUpdateEngine {
    private const val TAG = "CoreAppUpdate"
    /**
     * Chunk size for both the download copy and hashing; cancellation is also checked once per
     * chunk.
     */
    private const val BUFFER_BYTES = 64 * 1024
    private val working = MutableStateFlow(false)
    /**
     * True from a successful claim in check until the launched job ends, download and install
     * hand-off included.
     */
    val workInProgress: StateFlow<Boolean> = working.asStateFlow()
    /**
     * SupervisorJob keeps one failed check from cancelling the scope for later checks; the IO
     * dispatcher carries the blocking network and file work in run.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("CoreAppUpdateEngine")
    )

    /**
     * Returns false, with nothing started, while an earlier check is still in progress. Callbacks
     * run on the main thread; [onLatest] only when the manifest offers nothing newer.
     */
    fun check(
        context: Context,
        logicalAppId: String,
        country: String,
        manual: Boolean,
        showPrompt: Boolean,
        onChecking: () -> Unit,
        onLatest: () -> Unit,
        onFailure: (Throwable) -> Unit,
        source: CoreAppUpdateSource,
        autoInstall: Boolean,
        updateBackend: Boolean
    ): Boolean {
        // Claimed under the lock, so two callers can never both start a check.
        synchronized(working) {
            if (working.value) return false
            working.value = true
        }
        val appContext = context.applicationContext
        // onChecking and the CHECKING phase run on the caller's thread before the job starts.
        onChecking()
        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.CHECKING)
        CoreLogger.i(TAG, "开始升级检查 manual=$manual prompt=$showPrompt host=$updateBackend app=$logicalAppId country=$country")
        scope.launch {
            try {
                // When run returns true, no callback fires here, whether it went on to install or
                // stopped because autoInstall was off.
                val newer = run(appContext, logicalAppId, country, source, autoInstall, updateBackend)
                if (!newer) {
                    CoreAppUpdateProgress.phase(CoreAppUpdatePhase.LATEST)
                    withContext(Dispatchers.Main) { onLatest() }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is not reported as a failure.
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e(TAG, "升级失败 host=$updateBackend", error)
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
                withContext(Dispatchers.Main) { onFailure(error) }
            } finally {
                // Cleared in finally, so a failed or cancelled check never blocks later ones.
                working.value = false
            }
        }
        return true
    }

    /** Returns false when nothing newer is offered. */
    private suspend fun run(
        context: Context,
        logicalAppId: String,
        country: String,
        source: CoreAppUpdateSource,
        autoInstall: Boolean,
        host: Boolean
    ): Boolean {
        // Any network or JSON error from here propagates to check's catch and becomes FAILED.
        val manifestUrl = appUpdateManifestUrl(logicalAppId, country)
        val body = CoreMasterRoutedCheckWorker().check(CoreAppUpdateCheckEntity(manifestUrl, source))
        // A manifest without an entry for this app's package is treated as an error, not as
        // already up to date.
        val info = manifestEntry(JSONObject(body), context.packageName)
            ?: error("APP_UPDATE_MANIFEST_NO_PACKAGE package=${context.packageName}")
        val remoteVersion = manifestVersion(info)
        val localVersion = InstalledAppVersion.resolve(context)
        if (!isNewAppVersion(localVersion, remoteVersion)) {
            CoreLogger.i(TAG, "已是最新版本 local=$localVersion remote=$remoteVersion")
            return false
        }
        CoreLogger.i(TAG, "发现新版本 local=$localVersion remote=$remoteVersion")
        // With autoInstall off, a newer version is only detected: true is returned without a
        // download, so neither onLatest nor onFailure runs.
        if (!autoInstall) return true
        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.DOWNLOADING)
        val packageName = info.getString("packageName")
        // A missing sha256 field makes matches skip the hash comparison, leaving the length and
        // trust checks.
        val expectedSha256 = info.optString("sha256")
        val apk = download(context, source, info, remoteVersion, expectedSha256)
        // The file is checked against the expected package name before it reaches the installer;
        // an untrusted file throws and the run fails.
        val trust = CoreApkTrustVerifier.verify(context, apk.absolutePath, packageName)
        check(trust.trusted) { "APP_UPDATE_APK_UNTRUSTED reason=${trust.failureReason}" }
        // The hash passed to beforeInstall is recomputed from the final file rather than taken
        // from the manifest.
        source.beforeInstall?.invoke(packageName, info.getString("versionName"), apk.length(), sha256(apk, source))
        // Installing replaces the process, so running business work is allowed to finish first.
        CoreAppUpdateBusinessWork.activeCount.first { it == 0 }
        // Checked again after the wait, because the wait for business work can be long.
        source.cancellation()
        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.INSTALLING)
        // A host pins no master version. Other roles pin the master version seen now, which the
        // install authority later passes to its revalidator.
        CoreAppInstallConfirmationAuthority.install(
            context = context,
            apk = apk,
            packageName = packageName,
            scope = source.scope,
            host = host,
            masterVersion = if (host) null else CoreMasterConnection.state.value.masterVersion
        )
        return true
    }

    private fun manifestEntry(manifest: JSONObject, packageName: String): JSONObject? {
        val list = manifest.optJSONArray("infoList") ?: return null
        // Entries that are not objects are skipped; if several entries share the package name, the
        // first one wins.
        val entries = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
        return entries.firstOrNull { it.optString("packageName") == packageName }
    }

    /**
     * The installed version reads "name.code"; a manifest name that does not already end with its
     * code gets the code appended, so both sides compare in the same form.
     */
    private fun manifestVersion(info: JSONObject): String {
        val name = info.getString("versionName").trim()
        val code = info.optLong("versionCode", 0L)
        return if (code <= 0L || name.substringAfterLast('.') == code.toString()) name else "$name.$code"
    }

    private fun download(
        context: Context,
        source: CoreAppUpdateSource,
        info: JSONObject,
        version: String,
        expectedSha256: String
    ): File {
        val url = info.getString("apkUrl")
        val expectedLength = info.optLong("fileSize", -1L)
        // Each remote version gets its own directory, so files from different versions never
        // collide.
        val directory = File(context.filesDir, "app-update/$version").apply { mkdirs() }
        // Only the last path segment of apkName is used, which keeps the file inside the version
        // directory; a blank name becomes base.apk.
        val apk = File(directory, info.optString("apkName").ifBlank { "base.apk" }.substringAfterLast('/'))
        // A finished file that already passes the length and hash checks is reused without any
        // network access.
        if (apk.isFile && matches(apk, expectedLength, expectedSha256, source)) return apk
        apk.delete()
        val partial = File(directory, apk.name + ".part")
        // Only a source that can resume keeps a partial file; otherwise the download restarts.
        val rangeOpener = source.openRangeResource
        // The resume offset is the partial file's length. Example: a 3 MB .part with a
        // range-capable source is resumed from byte 3145728 and appended to. Without a range
        // opener, any .part is discarded and the download starts at 0.
        val offset = if (rangeOpener != null && partial.isFile) partial.length() else 0L
        if (offset == 0L) partial.delete()
        source.cancellation()
        // A range request needs both offset > 0 and a range opener; otherwise the full resource is
        // opened.
        val resource = if (offset > 0L && rangeOpener != null) rangeOpener(url, offset) else source.openResource(url)
        resource.input.use { input ->
            FileOutputStream(partial, offset > 0L).use { output ->
                val buffer = ByteArray(BUFFER_BYTES)
                // Cancellation is checked before every read, so a stop takes effect within one
                // buffer.
                while (true) {
                    source.cancellation()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                // Syncs the descriptor so the bytes are on disk before they are verified and
                // renamed.
                output.fd.sync()
            }
        }
        source.cancellation()
        // The whole .part is verified, resumed bytes included. On a mismatch it is deleted, so the
        // next attempt starts again from zero instead of resuming bad data.
        if (!matches(partial, expectedLength, expectedSha256, source)) {
            partial.delete()
            error("APP_UPDATE_APK_MISMATCH url=$url length=$expectedLength")
        }
        // The rename is the commit point: only a verified file gets the final name that the reuse
        // check above looks for.
        check(partial.renameTo(apk)) { "APP_UPDATE_APK_COMMIT_FAILED path=${apk.absolutePath}" }
        return apk
    }

    private fun matches(file: File, expectedLength: Long, expectedSha256: String, source: CoreAppUpdateSource): Boolean {
        // A non-positive expected length skips the size check; the cheap size test runs before any
        // hashing.
        if (expectedLength > 0L && file.length() != expectedLength) return false
        // Case is ignored, so an upper-case hex hash in the manifest still matches.
        return expectedSha256.isBlank() || sha256(file, source).equals(expectedSha256, ignoreCase = true)
    }

    private fun sha256(file: File, source: CoreAppUpdateSource): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
                source.cancellation()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lower-case hex digits per byte, giving 64 characters for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
