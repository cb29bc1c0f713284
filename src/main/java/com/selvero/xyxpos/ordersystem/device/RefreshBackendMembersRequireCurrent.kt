/*
 * Wraps the checks used during a member refresh as a no-argument callback, so code that accepts ()
 * -> Unit can repeat them. Each call delegates to RefreshBackendMembersContinuation.requireCurrent
 * with the captured values.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext

/**
 * 把成员刷新时的当前性校验（协程、店铺作用域、主节点栅栏与来源）包装成无参回调。
 */
internal class RefreshBackendMembersRequireCurrent(
    private val execution: CoroutineContext,
    private val token: ShopDataScopeToken,
    private val fence: SyncLeaderFenceToken,
    private val validateOrigin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        RefreshBackendMembersContinuation.requireCurrent(execution, token, fence, validateOrigin)
    }
}
