/*
 * Holds the Compose state that the multi-spec inventory dialog reads, together with the write step
 * it submits. multiInventorySetIoWork returns a coroutine block that writes every request in one
 * setCounts call. refreshPageState forwards to the callback given at construction.
 */
package com.selvero.xyxpos.pos.goods

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import kotlinx.coroutines.CoroutineScope

/**
 * 多规格库存设置的提交上下文：持有“提交中”标记与当前编辑的商品，写库后通过 [refreshPageState]
 * 重建商品管理页。两个字段都是 Compose 状态，弹窗据此显示提交中与目标商品。
 */
internal class GoodsManageMultiInventoryContent(
    val context: Context,
    private val onRefreshPageState: () -> Unit,
) {
    var multiInventorySubmitting by mutableStateOf(false)

    /**
     * Null means no goods is being edited.
     */
    var multiInventoryTarget by mutableStateOf<GoodsManageCardUiState?>(null)

    fun refreshPageState() {
        onRefreshPageState()
    }

    /**
     * 多规格库存写库 worker：一次写入全部规格请求。
     */
    fun multiInventorySetIoWork(
        requests: List<GoodsInventorySetRequest>
    ): suspend CoroutineScope.() -> Unit = {
        GoodsInventoryManager.setCounts(requests)
    }
}
