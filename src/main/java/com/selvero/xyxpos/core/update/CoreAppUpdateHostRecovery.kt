package com.selvero.xyxpos.core.update

import android.app.Application
import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.InstalledAppVersion
import java.io.File

/**
 * 主机升级恢复：进程重启后收回上次未完成的安装会话并重新检查；每次主机检查前清掉旧版本的下载。
 *
 * A recheck owed from startup runs as soon as this device is host with a source ([changed]).
 */
internal object CoreAppUpdateHostRecovery {
    private const val TAG = "CoreAppUpdate"
    private var recheck: (() -> Unit)? = null
    private var provider: (() -> CoreAppUpdateSource?)? = null

    @Volatile
    private var recheckOwed = false

    fun initialize(
        application: Application,
        recheck: () -> Unit,
        provider: () -> CoreAppUpdateSource?
    ) {
        this.recheck = recheck
        this.provider = provider
        // Sessions of this app left by an earlier process can no longer be confirmed; they are
        // abandoned and the update is checked again.
        val installer = application.packageManager.packageInstaller
        val stale = installer.mySessions.map { it.sessionId }
        stale.forEach { sessionId ->
            runCatching { installer.abandonSession(sessionId) }
                .onFailure { CoreLogger.w(TAG, "收回遗留安装会话失败 session=$sessionId error=${it.message}") }
        }
        if (stale.isNotEmpty()) {
            CoreLogger.i(TAG, "收回遗留安装会话 sessions=$stale")
            recheckOwed = true
            changed()
        }
    }

    /** Host facts changed; runs an owed recheck once a host source is available. */
    fun changed() {
        if (!recheckOwed) return
        val available = try {
            provider?.invoke() != null
        } catch (error: Exception) {
            CoreLogger.e(TAG, "升级恢复取源失败", error)
            false
        }
        if (!available) return
        recheckOwed = false
        recheck?.invoke()
    }

    /**
     * Removes downloads of versions older than the installed one (the installed version's own copy
     * is kept for the master relay), then runs [block].
     * A failure goes to [onFailure] and the check does not run.
     */
    fun check(
        context: Context,
        source: CoreAppUpdateSource,
        onFailure: (Throwable) -> Unit,
        block: () -> Unit
    ) {
        try {
            source.cancellation()
            val installed = InstalledAppVersion.resolve(context)
            File(context.filesDir, "app-update").listFiles().orEmpty()
                .filter { directory ->
                    directory.isDirectory &&
                        runCatching { isNewAppVersion(directory.name, installed) }.getOrDefault(false)
                }
                .forEach { directory ->
                    if (!directory.deleteRecursively()) {
                        CoreLogger.w(TAG, "清理旧升级包失败 path=${directory.absolutePath}")
                    }
                }
        } catch (error: Exception) {
            CoreLogger.e(TAG, "主机升级恢复失败", error)
            CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
            onFailure(error)
            return
        }
        block()
    }
}
