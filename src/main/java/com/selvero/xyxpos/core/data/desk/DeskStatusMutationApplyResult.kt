/*
 * Holds the total rows changed by applied batches and each batch's failure.
 */
package com.selvero.xyxpos.core.data.desk

data class DeskStatusMutationApplyResult(
    val changedCount: Int,
    val failures: List<Exception>
)
