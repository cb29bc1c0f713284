package com.selvero.xyxpos.core.log

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * Runs a diagnostic block (logging, metrics) that must never fail its caller: any failure other
 * than cancellation is written to logcat under [label] and gives null.
 */
inline fun <T> diagnosticOrNull(label: String, block: () -> T): T? =
    try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Throwable) {
        Log.w("CoreDiagnostic", "diagnostic failed label=$label", error)
        null
    }

/** The receiver is the diagnostic's label. */
@JvmName("diagnosticOrNullLabelled")
inline fun <T> String.diagnosticOrNull(block: () -> T): T? = diagnosticOrNull(this, block)
