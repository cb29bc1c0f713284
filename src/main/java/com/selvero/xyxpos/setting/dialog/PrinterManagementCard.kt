/*
 * Renders the tiles of a printer management grid: one card per configured printer and one tile for
 * adding a new printer. Each printer card reads a PrinterDeviceConfig, passes it through
 * PrinterConfigDialogStateFactory to get paper and connection labels, and lists the device's
 * enabled scene bindings. Neither composable keeps its own state: clicks and switch changes go up
 * through callbacks, and the caller must pass a new device for the card to change. The shared
 * enabled flag blocks clicking the card and the switch together.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.setting.PrinterConfigDialogStateFactory
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.toSettingLabel

@Composable
fun PrinterManagementCard(
    device: PrinterDeviceConfig,
    enabled: Boolean,
    onClick: () -> Unit,
    onEnabledChange: (Boolean) -> Unit
) {
    // The state is rebuilt from the device on every recomposition, and only its paperSpec and
    // connectionMethod are read here.
    val state = PrinterConfigDialogStateFactory.fromDevice(device)
    val shape = RoundedCornerShape(10.sdp())
    // The clip comes before clickable, so the click ripple stays inside the rounded shape, and the
    // border follows the same corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.sdp(), Color(0xFFFF5C00), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(10.sdp()),
        verticalArrangement = Arrangement.spacedBy(6.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.sdp())
        ) {
            Icon(
                imageVector = Icons.Default.Print,
                contentDescription = null,
                modifier = Modifier.size(22.sdp()),
                tint = Color(0xFFFF5C00)
            )
            Text(
                text = state.paperSpec.toSettingLabel(),
                color = Color(0xFF19191C),
                fontSize = 12.sspAtLeast(8f)
            )
        }
        Text(
            text = device.name,
            color = Color(0xFF19191C),
            fontSize = 15.sspAtLeast(8f),
            fontWeight = FontWeight.Bold
        )
        Text(
            text = state.connectionMethod.toSettingLabel(),
            color = Color(0xFF828487),
            fontSize = 12.sspAtLeast(8f)
        )
        // Only enabled bindings are shown, one orange line each, in the order of the device's
        // list, so a device with no enabled bindings shows none.
        device.bindings
            .filter { it.enabled }
            .forEach { binding ->
                val labelRes = when (binding.sceneType) {
                    // Any scene type other than KITCHEN or CASHIER falls through to the
                    // label-printer text, so a new scene type would show that label until it gets
                    // its own branch.
                    PrinterSceneType.KITCHEN -> R.string.setting_ui_kitchen
                    PrinterSceneType.CASHIER -> R.string.setting_ui_front_desk
                    else -> R.string.setting_ui_label_printer
                }
                Text(
                    text = stringResource(labelRes),
                    color = Color(0xFFFF5C00),
                    fontSize = 12.sspAtLeast(8f)
                )
            }
        // The switch shows device.enabled rather than a local value, so a toggle only calls
        // onEnabledChange and the switch moves when the caller supplies an updated device.
        Switch(
            checked = device.enabled,
            onCheckedChange = onEnabledChange,
            enabled = enabled
        )
    }
}

@Composable
fun PrinterManagementAddCard(
    enabled: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(10.sdp())
    // The minimum height of 130 gives Arrangement.Center room to place the icon and title in the
    // middle, rather than letting the tile shrink to fit them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 130.sdp())
            .clip(shape)
            .border(1.sdp(), Color(0xFFFF5C00), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(10.sdp()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(42.sdp()),
            tint = Color(0xFFFF5C00)
        )
        Text(
            text = stringResource(R.string.setting_ui_add_printer_title),
            color = Color(0xFFFF5C00),
            fontSize = 14.sspAtLeast(8f)
        )
    }
}
