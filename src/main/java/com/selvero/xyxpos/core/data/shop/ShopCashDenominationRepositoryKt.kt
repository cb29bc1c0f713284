/*
 * Selects the cash receipt preset amounts from cached shop denominations. It keeps rows whose
 * scenes contain CASH_RECEIPT in any letter case, orders them, drops null or non-positive amounts
 * and removes numerically equal duplicates.
 */
package com.selvero.xyxpos.core.data.shop

import java.math.BigDecimal

private const val CASH_RECEIPT_SCENE = "CASH_RECEIPT"

/**
 * 从门店现金面值缓存中提取收现场景的预设金额。
 */
fun List<ShopCashDenominationEntity>.toCashReceiptPresetAmounts(): List<BigDecimal> {
    return asSequence()
        // scenes 在门店接口中以字符串形式下发，既可能是纯文本，也可能是带方括号/引号的 JSON 数组片段。
        .filter { denomination ->
            val scenes = denomination.scenes.orEmpty()
            scenes
                .split(',', '[', ']', '"')
                .map { scene -> scene.trim() }
                .any { scene -> scene.equals(CASH_RECEIPT_SCENE, ignoreCase = true) }
        }
        .sortedWith(
            compareBy<ShopCashDenominationEntity> { denomination ->
                denomination.sortOrder ?: Int.MAX_VALUE
            }.thenByDescending { denomination ->
                denomination.amount
            }.thenBy { denomination ->
                denomination.id
            }
        )
        // 预设金额大于 0 才允许展示。
        .mapNotNull { denomination ->
            denomination.amount
        }
        .filter { amount ->
            amount > BigDecimal.ZERO
        }
        // BigDecimal 的 equals 会区分 100 与 100.00，这里按数值去重避免 UI 重复。
        .distinctBy { amount -> amount.stripTrailingZeros() }
        .toList()
}
