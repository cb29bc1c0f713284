/*
 * Names the four goods-data endpoint keys as string constants.
 */
package com.selvero.xyxpos.core.data.realdata

internal object GoodsDataEndpointKey {
    const val TYPE_INFO = "typeInfo"
    const val SUPPLIES_INFO = "suppliesInfo"
    const val GOODS_INFO = "goodsInfo"
    const val PACKAGE_INFO = "packageInfo"

    /**
     * Holds those four keys in declaration order.
     */
    val all = listOf(
        TYPE_INFO,
        SUPPLIES_INFO,
        GOODS_INFO,
        PACKAGE_INFO,
    )
}
