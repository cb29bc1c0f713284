/*
 * Forwards the settlement-config listener callback to the activity's payment-setup refresh.
 */
package com.selvero.xyxpos.selforder.ui

internal fun SelfPayTypeActivity.refreshSettlementConfigFromListener() {
    refreshPaymentSetupForSettlementConfig()
}
