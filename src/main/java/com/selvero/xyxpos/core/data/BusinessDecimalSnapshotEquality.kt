/*
 * Compares two values, usually data snapshots, while ignoring differences in decimal scale. `same`
 * recurses through lists and maps and hands every other pair to `normalized`. `normalized` strips
 * trailing zeros from a BigDecimal, or from named decimal fields of known entity types using
 * `copy`. Those results are then compared with data-class equality. The object holds no state.
 */
package com.selvero.xyxpos.core.data

import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshot
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import java.math.BigDecimal

/** Deep equality that ignores trailing zeros in the decimal fields of snapshot values. */
object BusinessDecimalSnapshotEquality {
    fun same(left: Any?, right: Any?): Boolean {
        // Fast path: values that are already equal, including two nulls, match.
        if (left == right) return true
        // Exactly one side is null here, so the values cannot match.
        if (left == null || right == null) return false
        // Lists match only with equal size and pairwise matching elements in the same order. For
        // example, [1.0, 2] matches [1.00, 2.0], but the same items in a different order do not.
        if (left is List<*> && right is List<*>) {
            if (left.size != right.size) return false
            return left.indices.all { index -> same(left[index], right[index]) }
        }
        if (left is Map<*, *> && right is Map<*, *>) {
            // Keys are compared with plain equality, so decimal keys such as 1.0 and 1.00 count as
            // different keys.
            if (left.keys != right.keys) return false
            return left.keys.all { key -> same(left[key], right[key]) }
        }
        // Reached for any other pair, including a list paired with a map, which then only matches
        // if the two values are equal as they stand.
        return normalized(left) == normalized(right)
    }

    /**
     * `stripTrailingZeros` changes only scale, for example 2.500 becomes 2.5. Null fields stay
     * null. Decimal fields not listed here are compared with their scale, and unlisted types pass
     * through unchanged.
     */
    private fun normalized(value: Any?): Any? = when (value) {
        is BigDecimal -> value.stripTrailingZeros()
        is GoodsInfoEntity -> value.copy(
            price = value.price?.stripTrailingZeros(),
            taxes = value.taxes?.stripTrailingZeros(),
            vipPrice = value.vipPrice?.stripTrailingZeros()
        )
        is GoodsPackageEntity -> value.copy(price = value.price?.stripTrailingZeros())
        is GoodsPracticeEntity -> value.copy(price = value.price?.stripTrailingZeros())
        is GoodsIngredientEntity -> value.copy(
            price = value.price?.stripTrailingZeros(),
            costPrice = value.costPrice?.stripTrailingZeros()
        )
        is AssGoodsSpecificationEntity -> value.copy(
            price = value.price?.stripTrailingZeros(),
            vipPrice = value.vipPrice?.stripTrailingZeros(),
            costPrice = value.costPrice?.stripTrailingZeros()
        )
        is AssPackageGoodsEntity -> value.copy(price = value.price?.stripTrailingZeros())
        is GoodsInventoryEntity -> value.copy(
            count = value.count?.stripTrailingZeros(),
            deductCount = value.deductCount?.stripTrailingZeros(),
            remainToday = value.remainToday?.stripTrailingZeros(),
            dailyLimit = value.dailyLimit?.stripTrailingZeros()
        )
        is GoodsInventorySnapshot -> value.copy(
            setCount = value.setCount.stripTrailingZeros(),
            remainToday = value.remainToday.stripTrailingZeros()
        )
        is OrderGoodsItemEntity -> value.copy(
            price = value.price?.stripTrailingZeros(),
            discountPrice = value.discountPrice?.stripTrailingZeros(),
            vipPrice = value.vipPrice?.stripTrailingZeros(),
            quantity = value.quantity?.stripTrailingZeros(),
            mealedCount = value.mealedCount?.stripTrailingZeros(),
            refundCount = value.refundCount?.stripTrailingZeros(),
            practiceAmount = value.practiceAmount?.stripTrailingZeros(),
            ingredientAmount = value.ingredientAmount?.stripTrailingZeros()
        )
        is OrderPackageItemEntity -> value.copy(price = value.price?.stripTrailingZeros())
        is MemberRechargeRecordEntity -> value.copy(amount = value.amount.stripTrailingZeros())
        else -> value
    }
}
