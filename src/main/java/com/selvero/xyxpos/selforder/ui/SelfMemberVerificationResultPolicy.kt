/*
 * Throws IllegalStateException with failureMessage when successful is false; otherwise returns.
 */
package com.selvero.xyxpos.selforder.ui

internal fun requireSuccessfulMemberVerification(
    successful: Boolean,
    failureMessage: String
) {
    check(successful) { failureMessage }
}
