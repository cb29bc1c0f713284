/*
 * Shows the settings section menu in one of two layouts, chosen by window orientation. Each item
 * reports a tap by passing its own section to onSectionSelected. The panel keeps no selection of
 * its own, so the highlight moves only when the caller passes a new selectedSection. Both layouts
 * key items by section, so each section must appear only once in navigationItems.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.component.SettingNavigationItem

/**
 * 设置导航区，负责展示导航菜单并处理分区切换点击。
 * 竖屏时为横向列表，横屏时为固定宽度的纵向菜单。
 */
@Composable
fun SettingNavigationPanel(
    selectedSection: SettingSection,
    navigationItems: List<SettingNavigationItemUiState>,
    onSectionSelected: (SettingSection) -> Unit,
) {
    if (isPortraitWindow()) {
        // indexOfFirst gives -1 when selectedSection is not in the list; coerceAtLeast turns that
        // into 0, so the row falls back to its first item.
        val selectedIndex = navigationItems.indexOfFirst { it.section == selectedSection }.coerceAtLeast(0)
        // The index passed here only sets where the row starts on first composition; later
        // selection changes rely on the effect below.
        val listState = androidx.compose.foundation.lazy.rememberLazyListState(selectedIndex)
        // Takes selectedIndex and the item count as keys; its block scrolls the selected item to
        // the start of the row.
        com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect(selectedIndex, navigationItems.size) {
            // With an empty list the coerced index 0 points at no item, so the scroll is skipped.
            if (navigationItems.isNotEmpty()) {
                listState.scrollToItem(selectedIndex)
            }
        }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(sdp(8)),
        ) {
            // Keying by section keeps each item's state tied to its section when the list changes;
            // a repeated section would give LazyRow duplicate keys.
            items(navigationItems, key = { it.section }) { item ->
                Box(
                    modifier = Modifier.width(sdp(240)),
                ) {
                    SettingNavigationItem(
                        item = item,
                        selected = item.section == selectedSection,
                        onClick = { onSectionSelected(item.section) },
                    )
                }
            }
        }
        // Returning here keeps the landscape Surface from also being composed.
        return
    }
    Surface(
        modifier = Modifier
            .width(sdp(558))
            .fillMaxHeight(),
        shape = RoundedCornerShape(sdp(10)),
        color = Color.White,
    ) {
        // verticalScroll lets a long menu scroll inside the full-height Surface.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = sdp(28), vertical = sdp(32)),
            verticalArrangement = Arrangement.spacedBy(sdp(12)),
        ) {
            // Every item is composed at once here, unlike the lazy row.
            navigationItems.forEach { item ->
                key(item.section) {
                    SettingNavigationItem(
                        item = item,
                        selected = item.section == selectedSection,
                        onClick = { onSectionSelected(item.section) },
                    )
                }
            }
        }
    }
}
