/*
 * Adapts an ActivationActivity into a no-argument function that calls
 * resumeInitialImportAfterMasterRecovery on it.
 */
package com.selvero.xyxpos.ordersystem.activation

private class ActivationActivityResumeInitialImportRef(
    private val receiver: ActivationActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.resumeInitialImportAfterMasterRecovery()
    }
}
