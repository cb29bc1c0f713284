/*
 * Installs a downloaded package through a PackageInstaller session and holds back the system's
 * user confirmation until the conditions pinned at download time have been checked again. install
 * records a pin per session id and commits with a broadcast PendingIntent. The system answers on
 * the private action, and onInstallStatus turns that answer into the single pending confirmation.
 * refresh then checks the scope and the revalidator, and either starts the confirmation activity
 * once or abandons the session and reports FAILED. initialize must run before install because it
 * registers the receiver for these answers; refresh can also be called from outside to retry a
 * confirmation that is still waiting.
 */
package com.selvero.xyxpos.core.update

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File

/**
 * 安装确认授权：安装包写入系统安装会话后，只有当门店范围、主分机角色和主机版本仍与下载时一致，
 * 才弹出系统安装确认；任一变化都放弃该会话。
 *
 * [initialize]'s context gives the current update scope (null without a shop). The revalidator
 * gets the pinned host flag and master version; it throws when they no longer hold, returns null
 * while the role is still unknown (the confirmation then waits), and otherwise a fresh source.
 */
internal object CoreAppInstallConfirmationAuthority {
    private const val TAG = "CoreAppUpdate"
    /**
     * Action of the status broadcast. initialize registers a receiver for it, and install targets
     * it through a PendingIntent restricted to this app's package.
     */
    private const val ACTION_INSTALL_STATUS = "com.selvero.xyxpos.core.update.INSTALL_STATUS"

    /**
     * One record per committed session. In pins the confirmIntent is never read; the record built
     * in onInstallStatus carries the intent received from the system. shown limits the activity to
     * one start per record.
     */
    private class PendingConfirmation(
        val sessionId: Int,
        val confirmIntent: Intent,
        val scope: String,
        val host: Boolean,
        val masterVersion: String?,
        var shown: Boolean = false
    )

    private var application: Application? = null
    private var currentScope: () -> String? = { null }
    private var revalidator: (Boolean, String?) -> CoreAppUpdateSource? = { _, _ -> null }
    /**
     * Guarded by its own lock because install runs on the engine's IO thread while status
     * broadcasts arrive on the main thread.
     */
    private val pins = mutableMapOf<Int, PendingConfirmation>()
    /**
     * At most one confirmation waits at a time. A newer session that needs user action replaces
     * it, and the older session is abandoned.
     */
    private var pending: PendingConfirmation? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun initialize(
        application: Application,
        context: () -> String?,
        revalidator: (Boolean, String?) -> CoreAppUpdateSource?
    ) {
        this.application = application
        this.currentScope = context
        this.revalidator = revalidator
        // Each call registers a new receiver and none is ever unregistered, so calling initialize
        // twice would handle every status twice.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onInstallStatus(intent)
            }
        }
        val filter = IntentFilter(ACTION_INSTALL_STATUS)
        // From Android 13 the not-exported flag keeps other apps from sending this action; older
        // versions register without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(receiver, filter)
        }
    }

    /**
     * Writes [apk] into a new install session and commits it; the system answers through
     * [ACTION_INSTALL_STATUS]. The scope, role and master version are pinned to the session.
     */
    fun install(
        context: Context,
        apk: File,
        packageName: String,
        scope: String,
        host: Boolean,
        masterVersion: String?
    ) {
        val appContext = context.applicationContext
        val installer = appContext.packageManager.packageInstaller
        // Setting the package name ties the session to that one package.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(packageName)
        }
        // From here on any failure must abandon the session, which the catch below does, so no
        // created session is left open.
        val sessionId = installer.createSession(params)
        try {
            // openWrite is given the exact file length, and fsync flushes the bytes before commit.
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0L, apk.length()).use { output ->
                    apk.inputStream().use { input -> input.copyTo(output) }
                    session.fsync(output)
                }
                // setPackage makes the broadcast explicit to this app, so the not-exported
                // receiver can receive it.
                val statusIntent = Intent(ACTION_INSTALL_STATUS).setPackage(appContext.packageName)
                // Using the session id as the request code keeps each session's PendingIntent
                // separate. FLAG_MUTABLE lets the installer add its status extras from Android 12
                // on.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val sender = PendingIntent.getBroadcast(appContext, sessionId, statusIntent, flags).intentSender
                // The pin is stored before commit, so the status broadcast for this session finds
                // it.
                synchronized(pins) {
                    pins[sessionId] = PendingConfirmation(sessionId, Intent(), scope, host, masterVersion)
                }
                session.commit(sender)
            }
            CoreLogger.i(TAG, "安装会话已提交 session=$sessionId package=$packageName host=$host")
        } catch (error: Exception) {
            // Both the pin and the session are dropped, and the original error is rethrown to the
            // caller.
            synchronized(pins) { pins.remove(sessionId) }
            runCatching { installer.abandonSession(sessionId) }
            throw error
        }
    }

    /** Re-checks the waiting confirmation: shows it once valid, abandons it once invalid. */
    fun refresh() {
        // Nothing is waiting: calls before any STATUS_PENDING_USER_ACTION do nothing.
        val confirmation = pending ?: return
        val valid = try {
            // Scopes are compared by string equality. Any difference, including a null current
            // scope, makes the confirmation invalid.
            if (currentScope() != confirmation.scope) {
                false
            } else {
                // Null means the role is not known yet: keep waiting without showing.
                revalidator(confirmation.host, confirmation.masterVersion) ?: return
                true
            }
        } catch (error: Exception) {
            // A revalidator that throws counts as invalid, the same as a scope mismatch.
            CoreLogger.e(TAG, "安装确认失效 session=${confirmation.sessionId}", error)
            false
        }
        // pending is cleared before the session is abandoned, so a later refresh finds nothing,
        // and the update is reported as FAILED.
        if (!valid) {
            pending = null
            abandon(confirmation.sessionId)
            CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
            return
        }
        // Once shown, later refreshes still recheck validity, so a confirmation that becomes
        // invalid while on screen still gets its session abandoned.
        if (confirmation.shown) return
        val app = application ?: return
        // shown is set before the launch so that a repeated refresh cannot open a second screen.
        // The intent is copied before FLAG_ACTIVITY_NEW_TASK is added, which an application
        // context needs to start an activity.
        confirmation.shown = true
        app.startActivity(Intent(confirmation.confirmIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun onInstallStatus(intent: Intent) {
        // -1 matches no pin, so a broadcast without a session id is ignored; a missing status is
        // read as a failure.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Statuses for sessions that were never pinned, or whose pin was already removed, are
        // dropped.
        val pin = synchronized(pins) { pins[sessionId] } ?: return
        when (status) {
            // The pin stays in pins while the user decides, so the later success or failure
            // broadcast for this session is still handled.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The typed getParcelableExtra is used from Android 13 on, where the untyped
                    // form is deprecated.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                } ?: return
                // A different session that is already waiting is abandoned; a repeated status for
                // the same session just replaces the record.
                pending?.takeIf { it.sessionId != sessionId }?.let { abandon(it.sessionId) }
                pending = PendingConfirmation(sessionId, confirm, pin.scope, pin.host, pin.masterVersion)
                // refresh is posted rather than called directly, so it runs on the main looper
                // after this handler returns.
                mainHandler.post { refresh() }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // Success clears the pin and, if this session was waiting, the pending record; no
                // progress phase is set here.
                synchronized(pins) { pins.remove(sessionId) }
                if (pending?.sessionId == sessionId) pending = null
                CoreLogger.i(TAG, "安装完成 session=$sessionId")
            }
            else -> {
                // Any other status, including the default STATUS_FAILURE used when the extra is
                // missing, ends the session and reports FAILED.
                synchronized(pins) { pins.remove(sessionId) }
                if (pending?.sessionId == sessionId) pending = null
                CoreLogger.w(
                    TAG,
                    "安装失败 session=$sessionId status=$status message=${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}"
                )
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
            }
        }
    }

    /**
     * Used both for an invalid confirmation and for one replaced by a newer session. Abandon
     * errors are logged, not thrown.
     */
    private fun abandon(sessionId: Int) {
        synchronized(pins) { pins.remove(sessionId) }
        val app = application ?: return
        runCatching { app.packageManager.packageInstaller.abandonSession(sessionId) }
            .onFailure { CoreLogger.w(TAG, "放弃安装会话失败 session=$sessionId error=${it.message}") }
    }
}
