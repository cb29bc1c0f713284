/*
 * Lists the tables whose commit changes settlement configuration and tells whether a set of
 * committed table names touches any of them.
 */
package com.selvero.xyxpos.sync.masterdata

object MasterDataSettlementImpactPolicy {

    val settlementTableNames: List<String> = listOf(
        "pay_channel",
        "shop_pay_channel",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee"
    )

    private val settlementTableNameSet: Set<String> = settlementTableNames.toSet()

    fun affectsSettlementConfig(committedTables: Collection<String>): Boolean {
        // An empty collection gives false.
        return committedTables.any { it in settlementTableNameSet }
    }
}
