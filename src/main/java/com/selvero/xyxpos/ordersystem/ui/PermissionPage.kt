/*
 * Draws a permission screen with a title, a description, a status line, a grid of permission items
 * and three action buttons, and maps Android permission strings to display names. PermissionPage
 * reads the available width once and derives isWide from it. That one flag sets both the grid's
 * column count and whether PermissionActions lays its buttons out in a Row or a Column, so the two
 * always switch together. Item taps reach onItemClick as the permission String through
 * PermissionGrid. Nothing here holds state; the page only shows what the caller passes in and
 * forwards clicks to the given callbacks.
 */
package com.selvero.xyxpos.ordersystem.ui

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

/**
 * canContinue defaults to allGranted, so unless the caller overrides it, the continue button is
 * enabled only once every permission is granted. showReturn only changes that button's label, not
 * its action. onItemClick defaults to a no-op, which leaves grid taps unhandled.
 */
@Composable
fun PermissionPage(
    items: List<PermissionUiState>,
    allGranted: Boolean,
    onRequestAll: () -> Unit,
    onOpenSettings: () -> Unit,
    onContinue: () -> Unit,
    canContinue: Boolean = allGranted,
    showReturn: Boolean = false,
    onItemClick: (String) -> Unit = {},
) {
    CorePortraitContentScope(640f) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopCenter,
        ) {
            // maxWidth is only readable inside BoxWithConstraints. Computing isWide here gives the
            // grid and the actions the same answer for the same measured width.
            val isWide = maxWidth >= 900.sdpAtLeast(600.dp)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .widthIn(max = 1500.sdpAtLeast(960.dp))
                    .padding(horizontal = 32.sdpAtLeast(20.dp), vertical = 24.sdpAtLeast(16.dp)),
                verticalArrangement = Arrangement.spacedBy(16.sdpAtLeast(10.dp)),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(com.selvero.xyxpos.core.R.string.permission_title),
                    fontSize = 36.ssp(),
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                Text(
                    text = stringResource(com.selvero.xyxpos.core.R.string.permission_desc),
                    fontSize = 20.ssp(),
                    color = MaterialTheme.colorScheme.onBackground,
                )
                // The status line follows allGranted alone, so it can read as partial even when a
                // caller-supplied canContinue already enables the continue button.
                val statusText = if (allGranted) {
                    stringResource(com.selvero.xyxpos.core.R.string.permission_all_granted)
                } else {
                    stringResource(com.selvero.xyxpos.core.R.string.permission_partial_granted)
                }
                Text(
                    text = statusText,
                    fontSize = 18.ssp(),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Medium,
                )

                // isWide true gives 2 columns and false gives 1. weight(1f) makes the grid take
                // whatever height the texts and buttons leave, which keeps the action buttons at
                // the bottom of the column.
                PermissionGrid(
                    items = items,
                    columns = if (isWide) 2 else 1,
                    onRequestPermission = onItemClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                )

                PermissionActions(
                    canContinue = canContinue,
                    showReturn = showReturn,
                    isWide = isWide,
                    onRequestAll = onRequestAll,
                    onOpenSettings = onOpenSettings,
                    onContinue = onContinue,
                )
            }
        }
    }
}

/**
 * Shows request-all, open-settings and continue/return buttons in that order, side by side when
 * wide and stacked otherwise.
 */
@Composable
private fun PermissionActions(
    canContinue: Boolean,
    showReturn: Boolean,
    isWide: Boolean,
    onRequestAll: () -> Unit,
    onOpenSettings: () -> Unit,
    onContinue: () -> Unit,
) {
    // This modifier is used only in the narrow Column branch. fillMaxWidth stretches each stacked
    // button across the full width, and the minimum height keeps them tall.
    val buttonModifier = Modifier.fillMaxWidth().heightIn(min = 72.sdpAtLeast(52.dp))
    // The buttons are written once as a lambda that takes a Modifier, so the same three buttons,
    // with the same callbacks and order, can be placed in either the Row or the Column below.
    val buttons: @Composable (Modifier) -> Unit = { modifier ->
        Button(
            onClick = onRequestAll,
            modifier = modifier,
            contentPadding = CoreButtonDefaults.contentPadding(),
            content = permissionRequestAllButtonText,
        )
        OutlinedButton(
            onClick = onOpenSettings,
            modifier = modifier,
            contentPadding = CoreButtonDefaults.contentPadding(),
            content = openSettingsButtonText,
        )
        Button(
            onClick = onContinue,
            enabled = canContinue,
            modifier = modifier,
            contentPadding = CoreButtonDefaults.contentPadding(),
        ) {
            // The continue button keeps onContinue as its action either way; only its text
            // switches between the return and continue strings.
            val textRes = if (showReturn) {
                com.selvero.xyxpos.core.R.string.permission_return
            } else {
                com.selvero.xyxpos.core.R.string.permission_continue
            }
            CoreActionButtonText(
                text = stringResource(textRes),
                fontSize = 22.ssp(),
            )
        }
    }
    if (isWide) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.sdpAtLeast(10.dp)),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) is a RowScope modifier, so it has to be built inside the Row rather than
            // in buttonModifier. With three buttons each weighted 1f, every button gets one third
            // of the row width after spacing.
            buttons(
                Modifier
                    .weight(1f)
                    .heightIn(min = 72.sdpAtLeast(52.dp)),
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.sdpAtLeast(8.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            buttons(buttonModifier)
        }
    }
}

/**
 * This function is composable because stringResource needs a composition to resolve localized
 * text. It cannot be called from plain non-composable code.
 */
@Composable
fun permissionDisplayName(permission: String): String {
    // Matching is by exact string equality against the Manifest constants. Any permission not
    // listed, including an empty string, is returned unchanged as its own display name.
    return when (permission) {
        Manifest.permission.ACCESS_FINE_LOCATION -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_fine_location)
        Manifest.permission.ACCESS_COARSE_LOCATION -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_coarse_location)
        Manifest.permission.CAMERA -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_camera)
        Manifest.permission.RECORD_AUDIO -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_record_audio)
        Manifest.permission.READ_MEDIA_IMAGES -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_media_images)
        Manifest.permission.READ_MEDIA_AUDIO -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_media_audio)
        Manifest.permission.READ_MEDIA_VIDEO -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_media_video)
        Manifest.permission.READ_PHONE_STATE -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_phone_state)
        Manifest.permission.BLUETOOTH_CONNECT -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_bluetooth_connect)
        Manifest.permission.BLUETOOTH_SCAN -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_bluetooth_scan)
        Manifest.permission.POST_NOTIFICATIONS -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_notification)
        Manifest.permission.READ_EXTERNAL_STORAGE -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_storage_read)
        Manifest.permission.WRITE_EXTERNAL_STORAGE -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_storage_write)
        Manifest.permission.MANAGE_EXTERNAL_STORAGE -> stringResource(com.selvero.xyxpos.core.R.string.permission_name_all_files)
        else -> permission
    }
}
