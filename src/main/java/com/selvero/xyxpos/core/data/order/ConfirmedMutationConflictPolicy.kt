/*
 * Two plans conflict when they share a guard query and either side's guard for that query changes
 * its value from before to after.
 */
package com.selvero.xyxpos.core.data.order

internal object ConfirmedMutationConflictPolicy {
    fun overlaps(candidate: MutationSqlPlan, pending: MutationSqlPlan): Boolean {
        val pendingByQuery = pending.guards.associateBy { it.query }
        return candidate.guards.any { guard ->
            val pendingGuard = pendingByQuery[guard.query] ?: return@any false
            guard.before != guard.after || pendingGuard.before != pendingGuard.after
        }
    }
}
