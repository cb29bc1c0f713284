/*
 * Adapts an ActivationActivity into a no-argument function that calls continueWithLocalAssignment.
 */
package com.selvero.xyxpos.ordersystem.activation

private class ContinueWithLocalAssignmentRef(
    private val receiver: ActivationActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.continueWithLocalAssignment()
    }
}
