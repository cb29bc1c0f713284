/*
 * Computes how much of a goods item can still be sold from its stored inventory fields, and
 * applies signed stock movements to those fields. A negative set count means unlimited stock and
 * short-circuits every public calculation. TOTAL mode tracks a sold count against the set count,
 * PERIOD mode tracks a remaining amount against a daily bound, and BOTH enforces both at once.
 * applyDelta uses deductionForSnapshot and periodUpperBound to derive current availability, checks
 * positive deltas through requireAvailable, then returns new deductCount and remainToday values,
 * clamped to be non-negative.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/** 库存剩余计算与本地库存事务校验。 */
object GoodsInventoryBalancePolicy {
    /**
     * A stored deductCount always wins. Otherwise only a finite TOTAL item derives it from
     * remainToday: setCount 10 and remainToday 7 give 3, and a missing remainToday gives 0. Other
     * modes give null.
     */
    fun deductionForSnapshot(
        setCount: BigDecimal,
        mode: String?,
        deductCount: BigDecimal?,
        remainToday: BigDecimal?
    ): BigDecimal? {
        if (deductCount != null) return deductCount
        if (setCount.signum() < 0 || resolveModeOrNull(mode) != GoodsInventoryMode.TOTAL) return null
        return setCount.subtract(remainToday ?: setCount)
    }

    /**
     * Unlike available, this method throws IllegalArgumentException for an unknown mode. For
     * TOTAL, setCount 10 and deductCount 4 give 6. A deductCount above setCount gives 0, because
     * normalizeFinite clamps the result.
     */
    fun remainingForSnapshot(
        setCount: BigDecimal,
        mode: String?,
        dailyLimit: BigDecimal?,
        deductCount: BigDecimal?,
        remainToday: BigDecimal?
    ): BigDecimal {
        if (setCount.signum() < 0) return GoodsInventoryQuantity.UNLIMITED
        // A stored remainToday is returned as it is, without being capped at the daily bound.
        remainToday?.let { return it }
        return when (
            val resolvedMode = requireNotNull(resolveModeOrNull(mode)) {
                "未知库存模式: $mode"
            }
        ) {
            GoodsInventoryMode.TOTAL -> normalizeFinite(setCount.subtract(finiteNonNegative(deductCount)))
            GoodsInventoryMode.PERIOD,
            GoodsInventoryMode.BOTH -> periodUpperBound(setCount, resolvedMode, dailyLimit)
        }
    }

    /**
     * An unknown mode yields zero here instead of throwing. In BOTH mode, setCount 10 with
     * deductCount 3 gives a total of 7; dailyLimit 5 with remainToday 4 gives a period of 4; the
     * result is 4.
     */
    fun available(
        setCount: BigDecimal,
        mode: String?,
        dailyLimit: BigDecimal?,
        deductCount: BigDecimal?,
        remainToday: BigDecimal?
    ): BigDecimal {
        if (setCount.signum() < 0) return GoodsInventoryQuantity.UNLIMITED
        val resolvedMode = resolveModeOrNull(mode) ?: return GoodsInventoryQuantity.ZERO
        val totalAvailable = normalizeFinite(
            setCount
                .subtract(finiteNonNegative(deductionForSnapshot(setCount, mode, deductCount, remainToday)))
                .max(BigDecimal.ZERO)
        )
        val periodUpperBound = periodUpperBound(setCount, resolvedMode, dailyLimit)
        // A missing remainToday means the full daily bound is available. A stored value above the
        // bound is capped: with a bound of 5, a remainToday of 8 gives 5.
        val periodAvailable = normalizeFinite(
            (remainToday ?: periodUpperBound)
                .max(BigDecimal.ZERO)
                .min(periodUpperBound)
        )
        return when (resolvedMode) {
            GoodsInventoryMode.TOTAL -> totalAvailable
            GoodsInventoryMode.PERIOD -> periodAvailable
            GoodsInventoryMode.BOTH -> totalAvailable.min(periodAvailable)
        }
    }

    /**
     * 应用库存流水到 available。
     * 正数流水先做可用性校验，负数流水用于恢复 stock/available。
     */
    fun applyDelta(
        targetType: String,
        targetId: Long,
        targetName: String,
        setCount: BigDecimal,
        mode: String?,
        dailyLimit: BigDecimal?,
        deductCount: BigDecimal?,
        remainToday: BigDecimal?,
        delta: BigDecimal
    ): GoodsInventoryBalanceChange {
        // A negative count marks unlimited stock, which is neither checked nor counted down.
        if (setCount.signum() < 0) return GoodsInventoryBalanceChange(deductCount, GoodsInventoryQuantity.UNLIMITED)
        val resolvedMode = requireNotNull(resolveModeOrNull(mode)) {
            "未知库存模式: $mode"
        }
        val safeDelta = GoodsInventoryQuantity.normalizeDelta(delta)
        // Sold falls back to deductionForSnapshot, so a PERIOD item without a stored deductCount
        // counts as 0 sold.
        val sold = finiteNonNegative(deductionForSnapshot(setCount, mode, deductCount, remainToday))
        val availableInStock = normalizeFinite(setCount.subtract(sold).max(BigDecimal.ZERO))
        val sourceDailyUpperBound = periodUpperBound(setCount, resolvedMode, dailyLimit)
        val availableInDaily = normalizeFinite(
            (remainToday ?: sourceDailyUpperBound)
                .max(BigDecimal.ZERO)
                .min(sourceDailyUpperBound)
        )

        // Only positive deltas are checked against availability. Negative deltas restore stock,
        // and a zero delta passes straight through.
        if (GoodsInventoryQuantity.isPositive(safeDelta)) {
            val currentAvailable = when (resolvedMode) {
                GoodsInventoryMode.TOTAL -> availableInStock
                GoodsInventoryMode.PERIOD -> availableInDaily
                GoodsInventoryMode.BOTH -> availableInStock.min(availableInDaily)
            }
            requireAvailable(targetType, targetId, targetName, safeDelta, currentAvailable)
        }

        return when (resolvedMode) {
            GoodsInventoryMode.TOTAL -> {
                // With setCount 10 and sold 3, a delta of 2 gives newSold 5 and remainToday 5. A
                // delta of -5 clamps newSold to 0, which gives remainToday 10.
                val newSold = normalizeFinite(
                    (sold + safeDelta)
                        .max(BigDecimal.ZERO)
                        .min(setCount)
                )
                GoodsInventoryBalanceChange(
                    deductCount = newSold,
                    remainToday = normalizeFinite(setCount.subtract(newSold).max(BigDecimal.ZERO))
                )
            }

            GoodsInventoryMode.PERIOD -> {
                val newAvailable = normalizeFinite(
                    (availableInDaily - safeDelta)
                        .max(BigDecimal.ZERO)
                        .min(sourceDailyUpperBound)
                )
                // PERIOD mode leaves deductCount untouched; only the remaining daily amount moves.
                GoodsInventoryBalanceChange(
                    deductCount = deductCount,
                    remainToday = newAvailable
                )
            }

            GoodsInventoryMode.BOTH -> {
                val newSold = normalizeFinite(
                    (sold + safeDelta)
                        .max(BigDecimal.ZERO)
                        .min(setCount)
                )
                // With dailyLimit 5 and availableInDaily 4, a delta of 2 leaves 2. A delta of -3
                // would give 7, which is capped at 5.
                val newAvailable = normalizeFinite(
                    (availableInDaily - safeDelta)
                        .max(BigDecimal.ZERO)
                        .min(periodUpperBound(setCount, resolvedMode, dailyLimit))
                )
                GoodsInventoryBalanceChange(
                    deductCount = newSold,
                    remainToday = newAvailable
                )
            }
        }
    }

    /**
     * A negative available counts as zero. A request equal to the available amount passes, and a
     * zero request never throws. The exception carries the normalized requested and available
     * values.
     */
    fun requireAvailable(
        targetType: String,
        targetId: Long,
        targetName: String,
        requested: BigDecimal,
        available: BigDecimal
    ) {
        val safeRequested = GoodsInventoryQuantity.normalizeDelta(requested)
        val safeAvailable = normalizeFinite(available.max(BigDecimal.ZERO))
        if (safeRequested > safeAvailable && !GoodsInventoryQuantity.isZero(safeRequested)) {
            throw GoodsInventoryInsufficientException(
                targetType = targetType,
                targetId = targetId,
                requested = safeRequested,
                available = safeAvailable,
                targetName = targetName
            )
        }
    }

    /**
     * TOTAL mode uses setCount as the bound. PERIOD and BOTH use dailyLimit, falling back to
     * setCount when it is null. The result is never negative.
     */
    private fun periodUpperBound(
        setCount: BigDecimal,
        mode: GoodsInventoryMode,
        dailyLimit: BigDecimal?
    ): BigDecimal {
        val raw = when (mode) {
            GoodsInventoryMode.TOTAL -> setCount
            GoodsInventoryMode.PERIOD,
            GoodsInventoryMode.BOTH -> dailyLimit ?: setCount
        }
        return normalizeFinite(raw.max(BigDecimal.ZERO))
    }

    private fun finiteNonNegative(value: BigDecimal?): BigDecimal = normalizeFinite(
        (value ?: GoodsInventoryQuantity.ZERO).max(BigDecimal.ZERO)
    )

    /**
     * Each value is clamped at zero before it goes through GoodsInventoryQuantity.normalize.
     */
    private fun normalizeFinite(value: BigDecimal): BigDecimal = GoodsInventoryQuantity.normalize(value.max(BigDecimal.ZERO))

    /**
     * A null result stands for an unknown mode. Callers either throw on it or treat the stock as
     * zero.
     */
    private fun resolveModeOrNull(mode: String?): GoodsInventoryMode? = GoodsInventoryMode.fromValue(mode)
}
