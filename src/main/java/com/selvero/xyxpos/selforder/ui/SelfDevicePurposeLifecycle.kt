/*
 * Clears stored member payment authorization when a device purpose change ends a customer session.
 */
package com.selvero.xyxpos.selforder.ui

object SelfDevicePurposeLifecycle {
    fun leaveCustomerSession() {
        SelfMemberPaymentAuthorizationStore.clearForDevicePurposeChange()
    }
}
