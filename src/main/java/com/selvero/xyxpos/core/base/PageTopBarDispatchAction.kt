/*
 * Forwards each top bar action it receives to the activity's dispatchTopBarAction, so the activity
 * can be passed wherever a (PosTopBarAction) -> Unit handler is expected.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction

/** 把顶栏动作分发到 `activity::dispatchTopBarAction` 的方法引用。 */
internal class PageTopBarDispatchAction(
    private val activity: BasePosActivity
) : (PosTopBarAction) -> Unit {
    override fun invoke(action: PosTopBarAction) =
        activity.dispatchTopBarAction(action)
}
