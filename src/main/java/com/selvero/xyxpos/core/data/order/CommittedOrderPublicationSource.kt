/*
 * Pairs a database and shop token with an origin validator that requireCurrent checks together.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class CommittedOrderPublicationSource internal constructor(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val isAuthoritative: Boolean,
    private val validateOrigin: () -> Unit
) {
    fun requireCurrent() {
        // Binding is checked first; if it throws, validateOrigin never runs.
        ShopDataScope.requirePublishedBinding(token)
        validateOrigin()
    }
}
