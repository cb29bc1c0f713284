/*
 * Draws a centred row of dots, one per pager page, with the current page's dot highlighted, and
 * draws nothing when there is at most one page. Reading pageCount and currentPage from the
 * PagerState during composition means the dots recompose as the pager settles on a new page.
 * Semantics describe the row as a one-row collection and each dot as an item in it, with its
 * selected state, for accessibility and tests.
 */
package com.selvero.xyxpos.pos

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.collectionItemInfo
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import com.selvero.xyxpos.core.ui.adapt.sdp

@Composable
internal fun MenuPageIndicator(
    pager: PagerState,
    height: Dp
) {
    val pageCount = pager.pageCount
    // Returning here emits no Box at all, so a pager with zero or one page does not even reserve
    // the indicator's height.
    if (pageCount <= 1) return
    val currentPage = pager.currentPage

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .offset(x = sdp(7.25f))
                .testTag("menu-page-indicator")
                .semantics {
                    // columnCount equals the number of dots made by repeat below, so every item
                    // columnIndex from 0 to pageCount - 1 falls inside the collection.
                    collectionInfo = CollectionInfo(rowCount = 1, columnCount = pageCount)
                },
            horizontalArrangement = Arrangement.spacedBy(sdp(20.5f)),
            verticalAlignment = Alignment.Top
        ) {
            repeat(pageCount) { index ->
                Image(
                    painter = painterResource(id = if (index == currentPage) R.drawable.menu_page_dot_active else R.drawable.menu_page_dot_inactive),
                    contentDescription = null,
                    modifier = Modifier
                        .size(sdp(16))
                        .testTag("menu-page-dot-$index")
                        .semantics {
                            // This uses the same comparison as the drawable choice: with pageCount
                            // 3 and currentPage 1, only dot 1 is active and selected, while dots 0
                            // and 2 are inactive.
                            this.selected = index == currentPage
                            collectionItemInfo = CollectionItemInfo(
                                rowIndex = 0,
                                rowSpan = 1,
                                columnIndex = index,
                                columnSpan = 1
                            )
                        }
                )
            }
        }
    }
}
