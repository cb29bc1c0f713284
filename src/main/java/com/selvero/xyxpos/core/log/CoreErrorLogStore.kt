/*
 * Appends timestamped lines, each with its stack trace when one is given, to
 * error_logs/<module>.log under filesDir, and keeps one older copy named <module>.log.1 beside it.
 * A context must arrive first through init or attachContext; until then append returns without
 * writing anything. init sets both context and module, while attachContext only fills a missing
 * context and leaves the module as it is. Appends are serialized on the object, so rotation and
 * writing never interleave across threads.
 */
package com.selvero.xyxpos.core.log

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Error log files under filesDir/error_logs: one current file per module and one rotated copy.
 * Nothing is written before a context is known.
 */
object CoreErrorLogStore {
    private const val TAG = "CoreErrorLogStore"
    private const val DIRECTORY = "error_logs"
    private const val DEFAULT_MODULE = "app"
    /**
     * One MiB; the size is checked before each append, so a file can pass the limit by one entry
     * before it rotates.
     */
    private const val MAX_FILE_BYTES = 1024L * 1024L

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var module: String = DEFAULT_MODULE

    fun init(context: Context, module: String) {
        appContext = context.applicationContext
        // A blank module falls back to app, so the file is never named just .log.
        this.module = module.ifBlank { DEFAULT_MODULE }
    }

    internal fun attachContext(context: Context) {
        if (appContext == null) appContext = context.applicationContext
    }

    internal fun logFile(context: Context, module: String): File =
        File(File(context.applicationContext.filesDir, DIRECTORY), "$module.log")

    internal fun logFiles(context: Context, module: String): List<File> {
        val current = logFile(context, module)
        // Current file first, then the rotated copy; missing files are left out, so the list may
        // be empty.
        return listOf(current, File(current.path + ".1")).filter { it.isFile }
    }

    internal fun append(level: String, tag: String, message: String, throwable: Throwable?) {
        val context = appContext ?: return
        val line = buildString {
            append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()))
            append(' ').append(level).append('/').append(tag).append(": ").append(message).append('\n')
            if (throwable != null) {
                val trace = StringWriter()
                throwable.printStackTrace(PrintWriter(trace))
                append(trace).append('\n')
            }
        }
        try {
            synchronized(this) {
                val file = logFile(context, module)
                file.parentFile?.mkdirs()
                // The current file moves to the single rotated slot once it passes the limit.
                if (file.length() > MAX_FILE_BYTES) {
                    val rotated = File(file.path + ".1")
                    // The older rotated copy is discarded, so at most two files exist per module.
                    rotated.delete()
                    file.renameTo(rotated)
                }
                file.appendText(line, Charsets.UTF_8)
            }
        } catch (error: Exception) {
            // Logging must never fail the caller; the failure only reaches logcat.
            Log.w(TAG, "error log append failed", error)
        }
    }
}
