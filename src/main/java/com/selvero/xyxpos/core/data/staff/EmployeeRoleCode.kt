/*
 * Lists the known employee role codes, each flagged for whether staff login is allowed; only
 * ROLE_CASHIER allows it.
 */
package com.selvero.xyxpos.core.data.staff

enum class EmployeeRoleCode(
    val code: String,
    val staffLoginAllowed: Boolean
) {
    ROLE_ADMIN("ROLE_ADMIN", false),
    ROLE_AGENT("ROLE_AGENT", false),
    ROLE_CHAIN("ROLE_CHAIN", false),
    ROLE_SHOP("ROLE_SHOP", false),
    ROLE_CASHIER("ROLE_CASHIER", true);

    companion object {
        /**
         * Trims the input and matches it without regard to case, so " role_cashier " gives
         * ROLE_CASHIER. Blank, null or unknown codes give null.
         */
        fun fromCode(code: String?): EmployeeRoleCode? {
            val normalized = code?.trim().orEmpty()
            if (normalized.isBlank()) {
                return null
            }
            return entries.firstOrNull { it.code.equals(normalized, ignoreCase = true) }
        }
    }
}
