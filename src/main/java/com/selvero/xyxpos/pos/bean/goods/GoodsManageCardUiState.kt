/*
 * Holds the display state of one goods card in a management list. Both stock fields default to -1,
 * which marks a card with no inventory setting.
 */
package com.selvero.xyxpos.pos.bean.goods

import java.math.BigDecimal

data class GoodsManageCardUiState(
    val id: Long,
    val title: String,
    val priceText: String? = null,
    val unitText: String? = null,
    val enabled: Boolean = true,
    val statusEnabled: Boolean = enabled,
    val statusToggleEnabled: Boolean = true,
    val hasSpecification: Boolean = false,
    val specId: Long = 0L,
    val inventoryCount: BigDecimal = BigDecimal.ONE.negate(),
    val remainingCount: BigDecimal = BigDecimal.ONE.negate(),
    val weightDishes: Boolean = false,
    val coverUrl: String? = null,
    val isPackage: Boolean = false,
    val originalPriceText: String? = null,
    val discountRate: Int? = null,
    val parentGoodsName: String? = null,
    val parentGoodsEnabled: Boolean = true
) {
    /**
     * Both counts must be zero or positive, so the default of -1 in either one makes this false.
     */
    val hasInventorySetting: Boolean
        get() = inventoryCount.signum() >= 0 && remainingCount.signum() >= 0

    /**
     * With inventory 10 and remaining 0 the card is sold out; with remaining -1 it is not.
     */
    val isSoldOut: Boolean
        get() = hasInventorySetting && remainingCount.signum() <= 0
}
