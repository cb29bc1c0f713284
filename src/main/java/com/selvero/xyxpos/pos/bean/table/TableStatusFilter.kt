/*
 * Table status filter options, each pairing a title string resource with its TableUseStatus.
 */
package com.selvero.xyxpos.pos.bean.table

import com.selvero.xyxpos.core.R

enum class TableStatusFilter(
    val titleResId: Int,
    val useStatus: TableUseStatus?
) {
    /**
     * ALL alone has a null useStatus, and no filter uses UNKNOWN; ALL and EMPTY take their titles
     * from the core resources.
     */
    ALL(R.string.core_common_all, null),
    EMPTY(R.string.core_common_available, TableUseStatus.EMPTY),
    USING(com.selvero.xyxpos.pos.R.string.pos_awaiting_order, TableUseStatus.USING),
    DINING(com.selvero.xyxpos.pos.R.string.pos_ordered, TableUseStatus.DINING),
    RESERVED(com.selvero.xyxpos.pos.R.string.pos_table_reserved, TableUseStatus.RESERVED),
    TO_BE_CLEANED(com.selvero.xyxpos.pos.R.string.pos_table_to_be_cleaned, TableUseStatus.TO_BE_CLEANED);
}
