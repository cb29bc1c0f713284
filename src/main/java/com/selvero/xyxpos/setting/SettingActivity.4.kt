package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.topbar.PosTopBarHomeButton
import com.selvero.xyxpos.corebase.R

/**
 * Settings screen whose only override is the leading top-bar content; everything else comes from
 * BasePosActivity.
 */
class SettingActivity : BasePosActivity() {

    // Top bar leading content: a home button and the settings title, laid out in a row.
    @Composable
    override fun TopBarLeadingContent() {
        // spacedBy puts the 20 sdp gap only between the button and the title, not before or after
        // them.
        Row(
            horizontalArrangement = Arrangement.spacedBy(sdp(20)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping home leaves through finishToPreviousPage, tagged "setting_home".
            PosTopBarHomeButton(onClick = { finishToPreviousPage("setting_home") })
            Text(
                text = stringResource(id = R.string.core_base_settings),
                color = Color.White,
                fontSize = ssp(42),
                fontWeight = FontWeight.Bold
            )
        }
    }

}
