/*
 * Holds reusable composable lambdas for the tariff config dialog as values on a single object. Two
 * spacer items and the not-configured card are typed as LazyItemScope extensions, so they fit a
 * lazy list's item slot. The card wraps the not-configured text. The last value renders the dialog
 * content with sample data for previewing.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.bean.SelfTariffConfigUiState
import com.selvero.xyxpos.selforder.bean.SelfTariffEntryUiState

internal object ComposableSingletons_SelfTariffConfigDialogKt {
    /**
     * Adds the same sdp(4) gap as bottomSpacerItem, so any list using both gets matching space at
     * the top and bottom.
     */
    internal val topSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(sdp(4)))
    }

    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(sdp(4)))
    }

    /**
     * Gives the not-configured message sdp(14) padding inside the card, in the secondary settings
     * colour at ssp(13); it is the card's body, not a list item itself.
     */
    internal val notConfiguredText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.core_common_not_configured),
            color = SelfSettingSecondaryTextColor,
            fontSize = ssp(13),
            modifier = Modifier.padding(sdp(14))
        )
    }

    /**
     * Full-width card with sdp(12) rounded corners and a fixed ARGB background, whose body is
     * notConfiguredText.
     */
    internal val notConfiguredCardItem: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color(4294506744L),
            shape = RoundedCornerShape(sdp(12)),
            content = notConfiguredText
        )
    }

    /**
     * Each of the three lists gets one enabled entry with its own id (1, 2, 3), so every section
     * shows content; dismissing does nothing.
     */
    internal val tariffConfigDialogPreview: @Composable () -> Unit = {
        SelfTariffConfigDialogContent(
            state = SelfTariffConfigUiState(
                false,
                listOf(
                    SelfTariffEntryUiState(id = 1L, name = "Service fee", enabled = true),
                ),
                listOf(
                    SelfTariffEntryUiState(id = 2L, name = "GST 7%", enabled = true),
                ),
                listOf(
                    SelfTariffEntryUiState(id = 3L, name = "QRIS", enabled = true),
                ),
            ),
            onDismiss = {}
        )
    }
}
