/*
 * Adapts a codec so its validateConfigurationRow can be passed as a (tableName, row) function.
 */
package com.selvero.xyxpos.sync.masterdata

private class ValidateConfigurationRowFunction(
    private val receiver: MasterDataSyncCodec,
) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(tableName: String, row: Map<String, Any?>) {
        receiver.validateConfigurationRow(tableName, row)
    }
}
