/*
 * Shapes free-text reasons for order processes. Settlement reasons get a note-type code prefix,
 * while other reasons are trimmed and checked against a 100-character cap. Counting and truncation
 * treat a surrogate pair as one character, so an emoji counts once and is never split.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopNoteType

internal object OrderProcessDescriptionPolicy {
    const val MAX_REASON_LENGTH: Int = 100

    /**
     * PERCENTAGE and FIXED_AMOUNT share the discount-reason code, FREE uses the free-reason code,
     * and any other type returns the bare value. For example, FREE with " ok\n" becomes the code,
     * then "=", then "ok"; a blank reason gives null.
     */
    fun buildSettlementReasonDescription(
        discountType: String?,
        reason: String?,
    ): String? =
        normalizeProgressValue(reason)?.let { value ->
            when (discountType) {
                "PERCENTAGE" ->
                    "${ShopNoteType.TABLE_OR_ORDER_DISCOUNT_REASON.code}=$value"
                "FREE" ->
                    "${ShopNoteType.FREE_REASON.code}=$value"
                "FIXED_AMOUNT" ->
                    "${ShopNoteType.TABLE_OR_ORDER_DISCOUNT_REASON.code}=$value"
                else -> value
            }
        }

    /** Trims the value and folds line breaks into single spaces; blank input yields null. */
    private fun normalizeProgressValue(value: String?): String? =
        value?.trim()?.replace(Regex("[\\r\\n]+"), " ")?.takeIf { it.isNotEmpty() }

    /**
     * Unlike the settlement path, line breaks are kept, and over-length input throws instead of
     * being cut.
     */
    fun normalizeReason(reason: String?): String? =
        reason?.trim()?.takeIf { it.isNotEmpty() }?.also {
            require(reasonCharacterCount(it) <= MAX_REASON_LENGTH) {
                "撤单或退菜原因不能超过 $MAX_REASON_LENGTH 个字"
            }
        }

    /**
     * A high surrogate followed by a low one counts as one character, and a lone surrogate also
     * counts as one, so "a😀" gives 2.
     */
    fun reasonCharacterCount(value: String): Int {
        var index = 0
        var count = 0
        while (index < value.length) {
            val consumed =
                if (
                    value[index].isHighSurrogate() &&
                        index + 1 < value.length &&
                        value[index + 1].isLowSurrogate()
                ) {
                    2
                } else {
                    1
                }
            index += consumed
            count++
        }
        return count
    }

    /** Keeps editing paths under the same Unicode-character budget. */
    fun limitReasonInput(
        value: String,
        maxLength: Int = MAX_REASON_LENGTH,
    ): String {
        // A zero or negative limit empties the input instead of throwing.
        if (maxLength <= 0 || value.isEmpty()) return ""
        var index = 0
        var count = 0
        while (index < value.length && count < maxLength) {
            val consumed =
                if (
                    value[index].isHighSurrogate() &&
                        index + 1 < value.length &&
                        value[index + 1].isLowSurrogate()
                ) {
                    2
                } else {
                    1
                }
            index += consumed
            count++
        }
        // Returns the same string when nothing was cut. With a limit of 2, "a😀b" stops at index 3
        // and gives "a😀".
        return if (index == value.length) value else value.substring(0, index)
    }
}
