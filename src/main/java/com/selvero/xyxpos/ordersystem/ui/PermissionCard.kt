/*
 * Renders one permission as a card showing its name, description, grant status and a single button
 * that calls onClick. A minimum height plus a weighted spacer push the status and button to the
 * bottom, so cards with texts of different lengths keep their actions aligned. The texts come from
 * permissionDisplayName and permissionDescription, keyed by the permission string.
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

@Composable
fun PermissionCard(
    item: PermissionUiState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // heightIn(min) lets a card grow with long text while never dropping below the minimum.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = sdpAtLeast(132, 96f))
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = RoundedCornerShape(sdpAtLeast(16, 10f)),
            )
            .padding(sdpAtLeast(18, 14f)),
        verticalArrangement = Arrangement.spacedBy(sdpAtLeast(8, 5f)),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = permissionDisplayName(item.permission),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = permissionDescription(item.permission),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = sspAtLeast(16, 8f),
        )
        // Takes the space left inside the Column, so the status line starts at the same depth on
        // cards whose height comes from the minimum.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = if (item.granted) {
                stringResource(id = R.string.permission_status_granted)
            } else {
                stringResource(id = R.string.permission_status_denied)
            },
            color = if (item.granted) Color(0xFF15803D) else MaterialTheme.colorScheme.error,
            fontSize = ssp(18),
            fontWeight = FontWeight.Medium,
        )
        // One onClick serves both states; only the label switches between manage and grant, and
        // the caller decides what a click does.
        OutlinedButton(
            onClick = onClick,
            contentPadding = CoreButtonDefaults.contentPadding(),
        ) {
            CoreActionButtonText(
                text = if (item.granted) {
                    stringResource(id = R.string.permission_manage)
                } else {
                    stringResource(id = R.string.permission_grant)
                },
                fontSize = ssp(18),
            )
        }
    }
}
