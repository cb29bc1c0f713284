/*
 * Computes how many packages can be sold: the lower of the package's own stock and, for each
 * component goods, the floor of its available count divided by the total quantity the package
 * needs of it.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal
import java.math.RoundingMode

internal object GoodsPackageAvailabilityPolicy {

  fun resolve(
    packageId: Long,
    packageShopId: Long?,
    relations: Collection<AssPackageGoodsEntity>,
    packageAvailableCount: BigDecimal?,
    childAvailableCount: (Long) -> BigDecimal
  ): BigDecimal {
    // An invalid package id or shop returns UNLIMITED without looking at any relation.
    if (packageId <= 0L || packageShopId == null || packageShopId <= 0L) {
      return GoodsInventoryQuantity.UNLIMITED
    }
    // Negative package stock imposes no limit of its own.
    val packageLimit = packageAvailableCount
      ?.takeUnless { it < GoodsInventoryQuantity.ZERO }
      ?.let(GoodsInventoryQuantity::normalize)
    if (relations.isEmpty()) return packageLimit ?: GoodsInventoryQuantity.UNLIMITED

    val requiredByChild = mutableMapOf<Long, Long>()
    relations.forEach { relation ->
      val childId = relation.goodsId?.takeIf { it > 0L }
      val quantity = relation.quantity?.takeIf { it > 0 }
      // A single invalid relation drops every component limit, so only the package's own stock
      // counts.
      if (
        childId == null ||
        quantity == null ||
        relation.id <= 0L ||
        relation.packageId != packageId ||
        relation.deptId != packageShopId
      ) {
        // 组合关系无效时，只按套餐自身库存计算。
        return packageLimit ?: GoodsInventoryQuantity.UNLIMITED
      }
      // Summed so that a goods listed twice in the package needs both quantities.
      requiredByChild[childId] = (requiredByChild[childId] ?: 0L) + quantity
    }

    var limit = packageLimit
    requiredByChild.forEach { (childId, requiredQuantity) ->
      val childAvailable = childAvailableCount(childId)
      // A negative child count means that child has no stock limit.
      if (childAvailable < GoodsInventoryQuantity.ZERO) return@forEach
      // Example: a child with 7 available and required 2+1=3 gives floor(7/3)=2, and package stock
      // of 5 yields a limit of 2.
      val childLimit = childAvailable
        .coerceAtLeast(GoodsInventoryQuantity.ZERO)
        .divide(BigDecimal.valueOf(requiredQuantity), 0, RoundingMode.FLOOR)
      limit = limit?.let { minOf(it, childLimit) } ?: childLimit
    }
    return limit ?: GoodsInventoryQuantity.UNLIMITED
  }
}
