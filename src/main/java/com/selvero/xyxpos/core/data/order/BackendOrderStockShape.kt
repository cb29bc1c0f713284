/*
 * Pairs the goods and package stock shapes of one backend order, visible only inside this module.
 */
package com.selvero.xyxpos.core.data.order

internal data class BackendOrderStockShape(
    val goods: List<GoodsStockShape>,
    val packages: List<PackageStockShape>
)
