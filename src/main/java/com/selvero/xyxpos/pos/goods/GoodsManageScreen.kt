package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.goods.GoodsManageTab
import java.util.concurrent.CancellationException

/**
 * 商品管理页：读取（或构建并缓存）当前门店的商品管理页数据，交给 [GoodsManageContent] 展示；
 * [searchKeyword] 来自顶部栏搜索。
 */
@Composable
fun GoodsManageScreen(searchKeyword: String = "") {
    var pages by remember {
        mutableStateOf(GoodsManageRuntimeCache.peek(ShopDataScope.currentShopIdOrNull()) ?: GoodsManageRuntimePages.empty())
    }
    CoreLaunchedEffect(Unit) {
        pages = try {
            GoodsManageRuntimeCache.getOrBuild(ShopDataScope.currentShopIdOrNull())
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Throwable) {
            CoreLogger.e("GoodsManage", "商品管理数据加载失败", error)
            pages.copy(contentReady = true, refreshing = false, loadErrorMessage = error.message.orEmpty())
        }
    }
    GoodsManageContent(pages = pages, searchKeyword = searchKeyword)
}

/**
 * 商品管理内容：当前 Tab 页的卡片网格，按 [searchKeyword] 过滤标题。
 */
@Composable
fun GoodsManageContent(
    pages: GoodsManageRuntimePages,
    searchKeyword: String = "",
    tab: GoodsManageTab = GoodsManageTab.Goods,
    modifier: Modifier = Modifier,
) {
    val keyword = searchKeyword.trim()
    val cards = pages.pageOf(tab).cards
        .map { it.second }
        .filter { keyword.isEmpty() || it.title.contains(keyword, ignoreCase = true) }
    GoodsManageDeferredGrid {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(220.sdp()),
            modifier = modifier
                .fillMaxSize()
                .background(Color(0xFFF5F4F5)),
            contentPadding = PaddingValues(16.sdp()),
            horizontalArrangement = Arrangement.spacedBy(12.sdp()),
            verticalArrangement = Arrangement.spacedBy(12.sdp()),
        ) {
            items(cards, key = { it.id }) { card ->
                GoodsManageCard(card = card)
            }
        }
    }
}
