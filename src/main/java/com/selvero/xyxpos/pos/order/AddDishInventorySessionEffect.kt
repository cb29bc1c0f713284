/*
 * Runs a suspend block once per ownerId and shopToken pair, but only after firstRowReady becomes
 * true; the flag and block are read through updated state, so changes to them never relaunch the
 * effect.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * 加菜商品库存 session 效果。
 *
 * 按 ownerId 与 shopToken 重启；等首行就绪后再执行 block。
 */
@Composable
fun AddDishInventorySessionEffect(
    ownerId: String,
    shopToken: ShopDataScopeToken,
    firstRowReady: Boolean,
    block: suspend CoroutineScope.() -> Unit
) {
    // snapshotFlow reads this state, so a flip to true resumes the waiting coroutine.
    val latestFirstRowReady by rememberUpdatedState(firstRowReady)
    val latestBlock by rememberUpdatedState(block)

    CoreLaunchedEffect(
        ownerId,
        shopToken,
    ) {
        /** 首行就绪前不执行 block。 */
        snapshotFlow { latestFirstRowReady }.first { it }
        // Invokes whichever block was most recently passed, not the one captured at launch.
        latestBlock()
    }
}
