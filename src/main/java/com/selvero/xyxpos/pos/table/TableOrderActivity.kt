/*
 * Fills the top bar and the page content of BasePosActivity for table ordering. The leading slot
 * shows a home button and the title. Search box text arrives as SearchTextChange actions and is
 * stored in a Compose state field. Each change therefore recomposes PageContent and passes the new
 * keyword to TableOrderScreen.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction
import com.selvero.xyxpos.core.ui.topbar.PosTopBarHomeButton

import com.selvero.xyxpos.pos.R

/**
 * 点餐首页 Activity。
 *
 * 顶部栏左侧显示首页按钮和标题，右侧搜索框的关键词交给桌台点餐页面。
 */
class TableOrderActivity : BasePosActivity() {
    /**
     * 桌台页右侧显示搜索框。
     */
    override val topBarSearchVisible: Boolean = true

    /**
     * 页面重新启动时恢复副屏停止前的内容。
     */
    override val customerDisplayRestoresStoppedContentOnStart: Boolean = true

    /**
     * Read through getString on every access, so the hint comes from the current resources.
     */
    override val topBarSearchHint: String
        get() = getString(R.string.pos_search_table_number)

    /**
     * Starts empty and is held in mutableStateOf, so a write from onTopBarAction makes PageContent
     * recompose with the new keyword.
     */
    private var topBarSearchKeyword: String by mutableStateOf("")

    @Composable
    override fun TopBarLeadingContent() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Passes table_order_home as the tag when leaving this page through the home button.
            PosTopBarHomeButton(onClick = {
                finishToPreviousPage("table_order_home")
            })
            Text(
                text = stringResource(R.string.pos_table_order),
                color = Color.White,
                fontSize = 28.ssp(),
                fontWeight = FontWeight.Bold
            )
        }
    }

    @Composable
    override fun PageContent() {
        // Reading the state field here ties this composable to keyword changes.
        TableOrderScreen(searchKeyword = topBarSearchKeyword)
    }

    /**
     * 搜索框文字变化时更新关键词，其余动作交给父类处理。
     */
    override fun onTopBarAction(action: PosTopBarAction) {
        // Only search text changes are handled here, and every other action goes to the superclass
        // unchanged, so its default handling is kept.
        when (action) {
            is PosTopBarAction.SearchTextChange -> {
                topBarSearchKeyword = action.keyword
            }

            else -> super.onTopBarAction(action)
        }
    }

}
