/*
 * Runs the given suspending block once, directly in the caller's coroutine.
 */
package com.selvero.xyxpos.sync.message

class ManagerBlockRunner {
    suspend operator fun invoke(message: BusinessMessage, block: suspend () -> Unit) {
        block()
    }
}
