/*
 * Lists the order states with their stored text and the actions each allows. Only INIT and PAY
 * allow adding dishes, settling or paying, and the other five states are terminal.
 */
package com.selvero.xyxpos.core.data.order

/**
 * 订单业务状态及各状态允许的操作。
 */
enum class OrderLifecycleStatus(
    val storageValue: String,
    val allowAddDish: Boolean,
    val allowSettle: Boolean,
    val allowPay: Boolean
) {
    INIT(storageValue = "INIT", allowAddDish = true, allowSettle = true, allowPay = true),
    PAY(storageValue = "PAY", allowAddDish = true, allowSettle = true, allowPay = true),
    SETTLE(storageValue = "SETTLE", allowAddDish = false, allowSettle = false, allowPay = false),
    REFUSE(storageValue = "REFUSE", allowAddDish = false, allowSettle = false, allowPay = false),
    CANCEL(storageValue = "CANCEL", allowAddDish = false, allowSettle = false, allowPay = false),
    RETURN(storageValue = "RETURN", allowAddDish = false, allowSettle = false, allowPay = false),
    VOID(storageValue = "VOID", allowAddDish = false, allowSettle = false, allowPay = false);

    /**
     * Only an INIT order with a payable of 0 qualifies. For example, INIT with 0 gives true, while
     * PAY with 0 or INIT with 1 gives false.
     */
    fun allowsZeroAmountSettlement(payableMinor: Long): Boolean = this == INIT && payableMinor == 0L

    fun isTerminal(): Boolean = this in terminalStatuses

    companion object {
        val unsettledStorageValues: List<String> = listOf(INIT, PAY).map { it.storageValue }
        val terminalStatuses: Set<OrderLifecycleStatus> = setOf(SETTLE, REFUSE, CANCEL, RETURN, VOID)

        /**
         * Behaves the same as requireFromStorageValue, so it throws rather than returning null.
         */
        fun fromStorageValue(value: String?): OrderLifecycleStatus = requireFromStorageValue(value)

        fun requireFromStorageValue(value: String?): OrderLifecycleStatus {
            // Trimming and uppercasing let " settle " match SETTLE, while null never matches and
            // throws.
            val normalized = value?.trim()?.uppercase()
            return entries.firstOrNull { it.storageValue == normalized }
                ?: throw IllegalArgumentException("未知订单业务状态 value=${value}")
        }
    }
}
