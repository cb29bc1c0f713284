/*
 * Lists the purposes of a master-data transfer, each with a wire string and a strength. When
 * requests merge, the purpose with the higher strength wins. fromWireValue throws
 * IllegalStateException for an unknown string.
 */
package com.selvero.xyxpos.sync.order

enum class MasterDataTransferPurpose(
    val wireValue: String,
    val strength: Int,
) {
    LIVE_DATA_REFRESH(wireValue = "live_data_refresh", strength = 0),
    MANUAL_REFRESH(wireValue = "manual_refresh", strength = 1),
    INITIAL_BOOTSTRAP(wireValue = "initial_bootstrap", strength = 2);

    companion object {
        fun fromWireValue(value: String): MasterDataTransferPurpose {
            return entries.firstOrNull { it.wireValue == value }
                ?: error("Unsupported master data transfer purpose: $value")
        }
    }
}
