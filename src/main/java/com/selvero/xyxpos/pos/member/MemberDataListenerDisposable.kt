/*
 * Unregisters the held member-data listener from MemberDataChangeSync when Compose disposes the
 * effect, so it stops receiving change callbacks.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.DisposableEffectResult

import com.selvero.xyxpos.core.data.member.MemberDataChangeSync

private class MemberDataListenerDisposable(
    private val listener: (Any?, Any?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        MemberDataChangeSync.unregister(listener)
    }
}
