package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource

/**
 * Resolves business identities for terminal-led settlement paths.
 *
 * Decides whether a settlement carries a real staff identity (cashier/server)
 * or only a settlement source (self-service or automatic payment).
 */
object OrderSettlementIdentityPolicy {

    /**
     * Build settlement identity for a local terminal.
     *
     * @param deviceType Local terminal device type, null = refuse settlement
     * @param staffId Actual staff id, required for cashier/server
     * @param staffName Staff display name, blank values are dropped
     */
    fun forLocalTerminal(
        deviceType: BackendDeviceType?,
        staffId: Long?,
        staffName: String? = null,
    ): OrderSettlementIdentity {
        // A null device type, or any type other than cashier, server or self-service, falls
        // through to error() and throws IllegalStateException.
        return when (deviceType) {
            // Staff id must be positive: null, zero or negative throws IllegalArgumentException. A
            // blank or whitespace-only name becomes null.
            BackendDeviceType.CASHIER,
            BackendDeviceType.SERVER ->
                OrderSettlementIdentity(
                    settleUserId = requireNotNull(staffId?.takeIf { it > 0L }) {
                        "\u4eba\u5de5\u7ed3\u8d26\u7f3a\u5c11\u5b9e\u9645\u5458\u5de5\u6807\u8bc6"
                    },
                    settleSource = PaymentRequestSource.POS.value,
                    autoSettle = false,
                    settleUserName = staffName?.trim()?.takeIf { it.isNotBlank() },
                )

            // Self-service ignores any staffId or staffName passed in and is recorded as
            // automatic.
            BackendDeviceType.SELF_SERVICE ->
                forAutomaticPayment(PaymentRequestSource.SELF)

            else -> error("\u5f53\u524d\u7ec8\u7aef\u7c7b\u578b\u4e0d\u5141\u8bb8\u7ed3\u8d26")
        }
    }

    /**
     * Build identity for an automatic payment; no staff identity is attached.
     */
    fun forAutomaticPayment(source: PaymentRequestSource): OrderSettlementIdentity {
        // Only the source is recorded; staffId is always null here.
        return OrderSettlementIdentity(
            settleUserId = null,
            settleSource = source.value,
            autoSettle = true,
        )
    }
}
