/*
 * Data class wrapping one column's list of dish card states.
 */
package com.selvero.xyxpos.kds.bean

data class KdsDishColumnUiState(
    val cards: List<KdsDishCardUiState>,
)
