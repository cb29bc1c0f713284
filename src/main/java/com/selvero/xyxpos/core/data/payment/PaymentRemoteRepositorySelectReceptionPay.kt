/*
 * Commits reception order acceptance by passing the database, order id and shop scope token
 * straight to ReceptionOrderAcceptance.commit.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ReceptionOrderAcceptance
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun PaymentRemoteRepository.selectReceptionPayOnMaster(
    database: CoreRoomDatabase,
    orderId: Long,
    token: ShopDataScopeToken
) {
    ReceptionOrderAcceptance.commit(
        database,
        orderId,
        token
    )
}
