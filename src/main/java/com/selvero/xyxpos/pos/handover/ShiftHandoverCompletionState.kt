/*
 * Holds the handover result in one nullable flag, where null means not yet finished, and uses it
 * later to choose how to leave the page.
 */
package com.selvero.xyxpos.pos.handover

/**
 * 记录交班是否完成以及完成后是否需要返回登录页。
 */
class ShiftHandoverCompletionState {
    /**
     * Stays null until recordCompletion runs; true or false then picks the branch in tryExit.
     */
    private var loginRequired: Boolean? = null

    val completed: Boolean
        get() = loginRequired != null

    fun recordCompletion(shouldReturnToLogin: Boolean) {
        // A later call replaces the earlier choice.
        loginRequired = shouldReturnToLogin
    }

    /**
     * 交班未完成时返回 false；已完成时按记录打开登录页或结束当前页面。
     */
    fun tryExit(openLogin: () -> Boolean, finishCurrent: () -> Unit): Boolean {
        return when (loginRequired) {
            // The result of openLogin is passed straight back to the caller.
            true -> openLogin()
            false -> {
                finishCurrent()
                true
            }

            null -> false
        }
    }
}
