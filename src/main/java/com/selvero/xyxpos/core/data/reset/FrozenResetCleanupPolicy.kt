/*
 * Picks which frozen reset entries may still be removed, and runs every removal step before any
 * failure is thrown.
 */
package com.selvero.xyxpos.core.data.reset

import java.util.concurrent.CancellationException

fun frozenResetCleanupKeys(
    frozen: Map<String, String>,
    current: Map<String, *>,
): Set<String> =
    frozen.keys.filterTo(linkedSetOf()) { key ->
        !current.containsKey(key) || current[key] == frozen.getValue(key)
    }

fun completeFrozenResetCleanup(
    steps: List<() -> Boolean>,
    markCompleted: () -> Unit,
) {
    var failure: Exception? = null
    steps.forEachIndexed { index, step ->
        try {
            check(step()) { "营业重置冻结记录清理落盘失败 step=$index" }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (failure == null) {
                failure = cause
            } else if (failure !== cause) {
                failure.addSuppressed(cause)
            }
        }
    }
    failure?.let { throw it }
    markCompleted()
}
