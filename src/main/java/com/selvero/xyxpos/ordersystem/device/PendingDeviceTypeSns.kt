/*
 * Reads the pending device-type upload records for token and returns the sn string of each record.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun readPendingDeviceTypeSns(token: ShopDataScopeToken): List<String?> =
    DeviceTypeUploadStore.read(DeviceDirectoryRepository.context, token).records.map { record -> record.getString("sn") }
