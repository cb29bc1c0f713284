package com.selvero.xyxpos.core.data.desk

/** Desks with a sort value first, sort descending, then id ascending as tie-breaker. */
fun List<DeskInfoEntity>.sortedByCateringXDeskOrder(): List<DeskInfoEntity> {
    return sortedWith(
        compareByDescending<DeskInfoEntity> { it.sort != null }
            .thenByDescending { it.sort ?: 0 }
            .thenBy { it.id }
    )
}
