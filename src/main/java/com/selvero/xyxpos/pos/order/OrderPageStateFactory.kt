package com.selvero.xyxpos.pos.order

fun resolveOrderServiceStaffDisplayName(
    serviceStaffName: String?,
    staffNameFromId: String?
): String {
    // A blank service staff name falls back to the name found by id; never null.
    return serviceStaffName.orEmpty().ifBlank { staffNameFromId.orEmpty() }
}
