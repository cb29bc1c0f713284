/*
 * Builds the DMS row for the settings list: the title comes from a string resource, a settings
 * icon leads the row, and a click passes the composition's context to CoreDmsNavigation.openHome.
 * The preview renders the row inside OrderSystemTheme.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.dms.CoreDmsNavigation
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.setting.bean.SettingRowUiState

/** 设置列表中的 DMS 入口，点击后打开 DMS 首页。 */
@Composable
fun DmsSettingEntry() {
    // The context is read here because the click lambda runs outside composition, where
    // LocalContext.current cannot be read.
    val context = LocalContext.current
    // The chevron marks the row as an entry that opens another page.
    val state = SettingRowUiState(stringResource(R.string.core_dms_name), showChevron = true)
    SettingListRowItem(
        state = state,
        onClick = { CoreDmsNavigation.openHome(context) },
        leading = { Icon(Icons.Filled.Settings, contentDescription = null) }
    )
}

@Preview(showBackground = true)
@Composable
private fun DmsSettingEntryPreview() {
    OrderSystemTheme {
        DmsSettingEntry()
    }
}
