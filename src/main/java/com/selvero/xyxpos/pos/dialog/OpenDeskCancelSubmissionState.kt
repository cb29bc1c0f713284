/*
 * Runs one suspending submit at a time and exposes the in-flight flag as Compose state, so a
 * dialog can react to it.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

class OpenDeskCancelSubmissionState {
    var isSubmitting by mutableStateOf(false)
        private set

    /**
     * Returns null without running operation while one is already in flight. Otherwise it wraps
     * the result or error, and rethrows cancellation.
     */
    suspend fun submit(operation: suspend () -> Boolean): Result<Boolean>? {
        if (isSubmitting) {
            return null
        }
        isSubmitting = true
        return try {
            try {
                Result.success(operation())
            } catch (error: Throwable) {
                // Cancellation must propagate instead of being wrapped as a failure.
                if (error is CancellationException) throw error
                Result.failure(error)
            }
        } finally {
            // Reset in finally, so a thrown or cancelled operation still clears the flag.
            isSubmitting = false
        }
    }
}
