package com.selvero.xyxpos.core.storage

import android.content.Context
import android.database.sqlite.SQLiteFullException
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager

/**
 * 应用数据分区剩余空间监控：空间不足或失败由磁盘写满引起时提示用户。
 *
 * The notice is shown at most once per [NOTICE_INTERVAL_MILLIS].
 */
object CoreStorageSpaceMonitor {
    private const val TAG = "CoreStorage"
    private const val DEFAULT_MIN_AVAILABLE_BYTES = 100L * 1024L * 1024L
    private const val NOTICE_INTERVAL_MILLIS = 60_000L
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var lastNoticeAtMillis = 0L

    /** Free bytes of the partition holding the app's data, or -1 when it cannot be read. */
    fun availableDataBytes(context: Context): Long =
        runCatching { context.applicationContext.filesDir.usableSpace }.getOrDefault(-1L)

    /** An unreadable size counts as enough, so a failed read never blocks work. */
    fun hasEnoughSpace(context: Context, minAvailableBytes: Long = DEFAULT_MIN_AVAILABLE_BYTES): Boolean {
        val available = availableDataBytes(context)
        return available < 0L || available >= minAvailableBytes
    }

    /** Shows the notice when space is short; returns whether there is enough space. */
    fun checkAndNotify(
        context: Context,
        operation: String,
        minAvailableBytes: Long = DEFAULT_MIN_AVAILABLE_BYTES
    ): Boolean {
        if (hasEnoughSpace(context, minAvailableBytes)) return true
        showNotice(context, operation, null)
        return false
    }

    /**
     * After a failure: when space is short or [error] comes from a full disk, shows the notice and
     * returns true; otherwise returns false and the failure is the caller's to handle.
     */
    fun notifyLowSpace(
        context: Context,
        operation: String,
        error: Throwable,
        minAvailableBytes: Long = DEFAULT_MIN_AVAILABLE_BYTES
    ): Boolean {
        if (!isDiskFull(error) && hasEnoughSpace(context, minAvailableBytes)) return false
        showNotice(context, operation, error)
        return true
    }

    private fun isDiskFull(error: Throwable): Boolean =
        generateSequence(error) { it.cause }.take(8).any { cause ->
            cause is SQLiteFullException ||
                (cause is ErrnoException && cause.errno == OsConstants.ENOSPC) ||
                cause.message?.contains("No space left on device", ignoreCase = true) == true
        }

    private fun showNotice(context: Context, operation: String, error: Throwable?) {
        val available = availableDataBytes(context)
        CoreLogger.w(TAG, "存储空间不足 operation=$operation available=$available error=${error?.message.orEmpty()}")
        val now = SystemClock.elapsedRealtime()
        synchronized(this) {
            if (lastNoticeAtMillis != 0L && now - lastNoticeAtMillis < NOTICE_INTERVAL_MILLIS) return
            lastNoticeAtMillis = now
        }
        val text = context.applicationContext.getString(R.string.core_storage_space_low)
        mainHandler.post { CoreProminentNoticeManager.showError(text) }
    }
}
