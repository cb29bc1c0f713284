/*
 * Function object that forwards each call to the held verification controller's send.
 */
package com.selvero.xyxpos.selforder.ui

private class SendEmailVerificationAction(
    private val controller: SelfMemberEmailVerificationController
) : () -> Unit {
    override fun invoke() {
        controller.send()
    }
}
