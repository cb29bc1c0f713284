/*
 * Adds the automatic table-clear settings group to a lazy list as two keyed items. The first is a
 * group title padded at the start, and the second is a card that receives the state and both
 * callbacks unchanged.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.setting.bean.AutoTableClearSettingUiState
import com.selvero.xyxpos.setting.component.AutoTableClearSettingCard

internal fun LazyListScope.tableClearSettingSection(
    state: AutoTableClearSettingUiState,
    onEnabledChange: (Boolean) -> Unit,
    onDelayMinutesSelected: (Int) -> Unit,
) {
    // These fixed keys must stay unique within the enclosing lazy list, since Compose throws on
    // duplicate item keys.
    item(key = "table_clear_title") {
        Box(modifier = Modifier.padding(start = 8.sdp)) {
            SettingGroupTitle(title = stringResource(R.string.table_auto_clear_section_title))
        }
    }
    item(key = "table_clear_settings") {
        AutoTableClearSettingCard(
            state = state,
            onEnabledChange = onEnabledChange,
            onDelayMinutesSelected = onDelayMinutesSelected,
        )
    }
}
