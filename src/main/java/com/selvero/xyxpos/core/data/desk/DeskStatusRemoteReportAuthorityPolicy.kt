/*
 * Permits a remote desk-status report only for a non-slave device that holds serving-master write
 * authority.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

internal object DeskStatusRemoteReportAuthorityPolicy {
    fun canSubmit(
        localIsSlave: Boolean,
        authority: GoodsInventoryWriteAuthority,
    ): Boolean = !localIsSlave && authority is GoodsInventoryWriteAuthority.ServingMaster
}
