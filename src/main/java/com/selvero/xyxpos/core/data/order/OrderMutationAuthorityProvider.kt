/*
 * Reports which order write-authority mode applies under an expected shop scope.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

interface OrderMutationAuthorityProvider {
    /** 解析期望店铺作用域下的订单写入权威模式。 */
    fun resolve(expectedShopToken: ShopDataScopeToken): OrderMutationAuthorityMode
}
