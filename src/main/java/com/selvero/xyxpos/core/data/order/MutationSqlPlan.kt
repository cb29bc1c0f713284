/*
 * Holds statements to execute together with the row guards checked before execution.
 */
package com.selvero.xyxpos.core.data.order

data class MutationSqlPlan(
    val statements: List<String>,
    val guards: List<MutationRowGuard>,
)
