/*
 * Converts an approval creation time between storage strings and millis, and tells whether a
 * request counts as backend H5.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.util.CoreTimeManager

object OrderApprovalTimePolicy {

    fun parseCreatedAtMillis(value: String?): Long? =
        CoreTimeManager.parseStorageDateTimeMillis(value)

    /**
     * Null, zero or negative millis give null, so 0L is never formatted.
     */
    fun formatCreatedAtForStorage(createdAtMillis: Long?): String? {
        return createdAtMillis
            ?.takeIf { it > 0L }
            ?.let(CoreTimeManager::formatStorageDateTime)
    }

    /**
     * True only when the source value maps to SCAN and sourceSn is null or blank.
     */
    fun isBackendH5(sourceValue: String?, sourceSn: String?): Boolean =
        ShopScanConfigSource.fromValue(sourceValue) == ShopScanConfigSource.SCAN &&
            sourceSn.isNullOrBlank()
}
