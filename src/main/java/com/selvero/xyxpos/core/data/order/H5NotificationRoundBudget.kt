/*
 * Counts failed notification attempts per key within a round; a key may be tried while it has
 * fewer than three failures.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.realdata.BackendPushFailurePolicy

internal class H5NotificationRoundBudget {
        private val failures = mutableMapOf<String, Int>()

        fun canAttempt(key: String): Boolean = (failures[key] ?: 0) < 3

        fun failed(key: String, failure: Exception) {
            // A retryable failure adds one; any other failure sets the count straight to 3,
            // blocking the key until succeeded or reset.
            failures[key] = if (BackendPushFailurePolicy.shouldRetry(failure)) {
                (failures[key] ?: 0) + 1
            } else {
                3
            }
        }

        fun succeeded(key: String) {
            failures.remove(key)
        }

        fun reset() {
            failures.clear()
        }
    }
