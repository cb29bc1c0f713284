/*
 * Pairs Long-keyed desk records with a set of desk ids; both default to empty.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity

internal data class LocalTableOrderSnapshot(
    val activeRecordMap: Map<Long, DeskRecordEntity> = emptyMap(),
    val orderedDeskIds: Set<Long> = emptySet()
)
