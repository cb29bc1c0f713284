/*
 * Carries one recovery candidate: its storage key, its journal and whether automatic resumption is
 * allowed.
 */
package com.selvero.xyxpos.core.data.order

data class ConfirmedMutationRecoveryCandidate(
    val storageKey: String,
    val journal: MutationSqlPlan,
    val canResume: Boolean
)
