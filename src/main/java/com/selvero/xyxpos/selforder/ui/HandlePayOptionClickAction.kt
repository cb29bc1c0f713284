/*
 * One-argument function object that passes each clicked pay option state straight to the
 * activity's handlePayOptionClick.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfPayOptionUiState

private class HandlePayOptionClickAction(
    private val activity: SelfPayTypeActivity
) : (SelfPayOptionUiState) -> Unit {
    override fun invoke(option: SelfPayOptionUiState) {
        activity.handlePayOptionClick(option)
    }
}
