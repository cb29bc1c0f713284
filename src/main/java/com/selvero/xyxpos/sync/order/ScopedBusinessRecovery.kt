/*
 * Turns a fixed list of uniquely named recovery actions into per-scope steps. Each step checks
 * cancellation and the caller's validation before and after its action. A shared set of scope and
 * name pairs stops the same action from running twice at once for one scope: a second attempt
 * throws RoleRecoveryDeferredException instead of waiting.
 */
package com.selvero.xyxpos.sync.order

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class ScopedBusinessRecovery<Scope>(
    private val actions: List<Pair<String, suspend (Scope) -> Unit>>,
) {
    init {
        // Names must be unique because each one forms half of the key in the active set.
        require(actions.map { it.first }.distinct().size == actions.size)
    }

    // Scope/action pairs currently running; a second run of the same pair is deferred.
    private val active = mutableSetOf<Pair<Scope, String>>()

    fun steps(
        scope: Scope,
        validate: () -> Unit,
    ): List<Pair<String, suspend () -> Unit>> {
        return actions.map { (name, action) ->
            name to suspend {
                currentCoroutineContext().ensureActive()
                validate()
                val key = scope to name
                synchronized(active) {
                    if (!active.add(key)) throw RoleRecoveryDeferredException()
                }
                try {
                    action(scope)
                    currentCoroutineContext().ensureActive()
                    validate()
                } finally {
                    // The key is released even when the action or the final checks throw, so a
                    // failed step does not block later runs.
                    synchronized(active) { active.remove(key) }
                }
            }
        }
    }
}
