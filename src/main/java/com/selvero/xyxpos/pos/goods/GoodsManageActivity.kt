/*
 * Product management screen that turns on the base activity's top-bar search and keeps the typed
 * keyword in Compose state. It passes that keyword to the page content as a filter. Search text
 * changes are handled here, and every other top-bar action goes to the base class. The leading
 * area shows a home button and a bold white title. Because the keyword is snapshot state, each
 * change recomposes PageContent with the new value.
 */
package com.selvero.xyxpos.pos.goods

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

class GoodsManageActivity : BasePosActivity() {
    override val topBarSearchVisible: Boolean = true

    /**
     * Starts empty, so the screen first renders with no search filter.
     */
    private var topBarSearchKeyword: String by mutableStateOf("")

    override val topBarSearchHint: String
        get() = getString(R.string.pos_search_items)

    override fun onTopBarAction(action: PosTopBarAction) {
        // Returning early keeps search keystrokes from reaching the base handler.
        if (action is PosTopBarAction.SearchTextChange) {
            topBarSearchKeyword = action.keyword
            return
        }
        super.onTopBarAction(action)
    }

    @Composable
    override fun TopBarLeadingContent() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(18.sdp()),
        ) {
            // Leaves through the base helper, passing a fixed string tag.
            PosTopBarHomeButton(onClick = { finishToPreviousPage("goods_manage_home") })
            Text(
                text = stringResource(R.string.pos_product_management),
                color = Color.White,
                fontSize = 34.ssp(),
                fontWeight = FontWeight.Bold,
            )
        }
    }

    @Composable
    override fun PageContent() {
        GoodsManageScreen(searchKeyword = topBarSearchKeyword)
    }
}
