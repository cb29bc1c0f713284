/*
 * Names the four kinds of master-data sync an envelope can request.
 */
package com.selvero.xyxpos.sync.masterdata

enum class MasterDataSyncMode {
    FULL_FOR_BUSINESS_DEVICE,
    SETTLEMENT_CONFIG_ONLY,
    ADVERTISEMENT_ONLY,
    TABLE_SNAPSHOT,
}
