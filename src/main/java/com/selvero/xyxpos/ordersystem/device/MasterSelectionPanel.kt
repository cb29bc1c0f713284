/*
 * Draws the master-selection prompt: a centered white title above one wide rounded button. The
 * button's click goes straight to the caller's onConfirmLocalMaster callback. The panel keeps no
 * state, so what confirming does is decided by the caller. A preview renders it inside the app
 * theme with a no-op callback.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.corebase.R

import androidx.compose.ui.unit.dp

/**
 * Stateless composable that forwards each click unchanged to onConfirmLocalMaster, so any handling
 * of repeated taps is left to the caller.
 */
@Composable
fun MasterSelectionPanel(
    onConfirmLocalMaster: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.sdp()),
        verticalArrangement = Arrangement.spacedBy(40.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Text color is fixed white rather than taken from the theme, so contrast depends on what
        // the host draws behind the panel; lineHeight is scaled alongside fontSize for multi-line
        // titles.
        Text(
            text = stringResource(R.string.core_master_select_title),
            color = Color.White,
            fontSize = 44.sspAtLeast(28f),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 60.sspAtLeast(38f),
        )
        // Width is capped so the button doesn't stretch on wide screens, and height has a minimum
        // so it stays tappable; Compose clamps the large corner radius, giving a pill shape.
        Button(
            onClick = onConfirmLocalMaster,
            modifier = Modifier
                .widthIn(max = 840.sdp())
                .heightIn(min = 88.sdpAtLeast(64f)),
            shape = RoundedCornerShape(100.sdp()),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFF5C00),
                contentColor = Color.White,
            ),
            contentPadding = CoreButtonDefaults.contentPadding(horizontal = 40f, vertical = 20f),
        ) {
            Text(
                text = stringResource(R.string.core_master_confirm_do_master),
                fontSize = 30.sspAtLeast(20f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Uses a fixed 680x900 dp canvas wrapped in OrderSystemTheme, so theme defaults resolve as in the
 * app.
 */
@Preview(showBackground = true, widthDp = 680, heightDp = 900)
@Composable
private fun MasterSelectionPreview() {
    OrderSystemTheme {
        MasterSelectionPanel(
            onConfirmLocalMaster = {},
        )
    }
}
