/*
 * Function object that forwards each call to the held verification controller's toggleMode.
 */
package com.selvero.xyxpos.selforder.ui

private class ToggleVerificationModeAction(
    private val controller: SelfMemberEmailVerificationController
) : () -> Unit {
    override fun invoke() {
        controller.toggleMode()
    }
}
