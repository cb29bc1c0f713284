/*
 * Masks phone and member card numbers for the customer screen, keeping a few leading and trailing
 * characters and starring the rest. Non-digit (or non-alphanumeric) characters are dropped first,
 * and empty input gives an empty string.
 */
package com.selvero.xyxpos.core.customerdisplay

object CustomerDisplayPrivacyMasker {
    private const val FRONT_DIGITS = 3
    private const val END_DIGITS = 3
    private const val TARGET_LENGTH = 13
    private const val SHORT_CARD_LENGTH = 6
    private const val CARD_VISIBLE_DIGITS = 3

    fun maskPhone(phoneNumber: String): String {
        val digits = phoneNumber.filter(Char::isDigit)
        if (digits.isEmpty()) return ""

        val front = digits.take(FRONT_DIGITS.coerceAtMost(digits.length))
        // Only digits not already shown in front may appear at the end
        val end = digits.takeLast(END_DIGITS.coerceAtMost(digits.length - front.length))
        // Stars pad the result to 13 characters whatever the real length, so "0812-3456-7890"
        // becomes "081*******890". Two digits give both digits plus 11 stars.
        val starCount = (TARGET_LENGTH - front.length - end.length).coerceAtLeast(0)
        return buildString {
            append(front)
            repeat(starCount) { append('*') }
            append(end)
        }
    }

    fun maskMemberCardNumber(cardNumber: String): String {
        val cleaned = cardNumber.filter(Char::isLetterOrDigit)
        if (cleaned.isEmpty()) return ""
        // Up to six characters keep only the first and last; "AB12C" becomes "A***C". One or two
        // characters are fully starred.
        if (cleaned.length <= SHORT_CARD_LENGTH) {
            if (cleaned.length == 1 || cleaned.length == 2) {
                return "*".repeat(cleaned.length)
            }
            return buildString {
                append(cleaned.first())
                repeat((cleaned.length - 2).coerceAtLeast(0)) { append('*') }
                append(cleaned.last())
            }
        }

        val front = cleaned.take(CARD_VISIBLE_DIGITS)
        val end = cleaned.takeLast(CARD_VISIBLE_DIGITS)
        // Longer cards keep three characters at each end and star the middle, preserving length;
        // "AB12345678" becomes "AB1****678".
        val starCount = (cleaned.length - CARD_VISIBLE_DIGITS * 2).coerceAtLeast(0)
        return buildString {
            append(front)
            repeat(starCount) { append('*') }
            append(end)
        }
    }
}
