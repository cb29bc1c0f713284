/*
 * Identifies a handoff by shop scope token, transaction id and candidate serial.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class MasterBusinessHandoffIdentity(
    val token: ShopDataScopeToken,
    val transactionId: String,
    val candidateSn: String
) {
    init {
        // Construction throws IllegalArgumentException if either string is blank or empty.
        require(transactionId.isNotBlank() && candidateSn.isNotBlank())
    }
}
