/*
 * Shows a settings row with a thumbnail of the current home background and a chevron, and passes
 * taps to the caller. The selection comes from AppBackgroundStore as lifecycle-aware state, and
 * the store is asked to load for this context, so the thumbnail redraws whenever the store
 * publishes a new selection.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.dialog.SettingBackgroundImagePreview
import com.selvero.xyxpos.core.R as CoreR

@Composable
internal fun SettingHomeBackgroundRow(
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, so a store update made in the
    // background appears on return.
    val state by AppBackgroundStore.selection.collectAsStateWithLifecycle()
    // Until loading completes, the row renders whatever selection the store already holds.
    CoreLaunchedEffect(context) {
        AppBackgroundStore.load(context)
    }

    SettingListRowItem(
        state = SettingRowUiState(title = stringResource(R.string.setting_background_title)),
        onClick = onClick,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.sdp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 144 by 72 size gives the thumbnail a fixed two-to-one aspect with rounded
            // corners.
            SettingBackgroundImagePreview(
                path = state.imagePath,
                modifier = Modifier
                    .width(144.sdp)
                    .height(72.sdp)
                    .clip(RoundedCornerShape(8.sdp)),
                // Without a preset, the login background is shown
                resId = state.preset?.imageResId
                    ?: CoreR.mipmap.login_base_bg,
            )
            // A null contentDescription marks the chevron as decorative for accessibility
            // services.
            Image(
                painter = painterResource(R.drawable.ic_setting_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(32.sdp),
            )
        }
    }
}
