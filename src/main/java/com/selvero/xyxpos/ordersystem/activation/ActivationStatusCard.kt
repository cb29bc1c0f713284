/*
 * Draws the activation status card in Compose, choosing one of two layouts from whether the state
 * carries sync progress. With sync progress, it shows an optional failure message, then a progress
 * bar, a completed/total count and one tinted row per task, and skips the normal header. Without
 * it, it shows a mode indicator, a title, a message and an optional detail, falling back to string
 * resources when the title or message is blank. Each task row gets its background, status label,
 * status color and one-line description from the task's status and its reused and changed flags.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun ActivationStatusCard(
    uiState: ActivationUiState,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xCC2D2A2A), RoundedCornerShape(8.sdp))
            .padding(24.sdp),
        verticalArrangement = Arrangement.spacedBy(14.sdp),
    ) {
        // Copying the property into a local lets the null check below smart-cast it, so it can be
        // passed as non-null to the progress view.
        val syncState = uiState.syncState
        if (syncState != null) {
            // While syncing, the message and detail appear only in FETCH_FAILED mode; other modes
            // show the bare progress.
            if (uiState.mode == ActivationUiMode.FETCH_FAILED) {
                Text(
                    text = uiState.message,
                    color = Color.White,
                    fontSize = 18.ssp,
                )
                uiState.detail
                    ?.takeIf { it.isNotBlank() }
                    ?.let { detail ->
                        Text(
                            text = detail,
                            color = Color(0xCCFFFFFF),
                            fontSize = 15.sspAtLeast(8f),
                        )
                    }
            }
            ActivationRealDataSyncProgress(syncState)
            // Ending the Column lambda here keeps the header, message and detail below from being
            // drawn alongside the sync progress.
            return@Column
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(14.sdp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActivationModeIndicator(uiState)
            Text(
                text = uiState.title.ifBlank { stringResource(R.string.activation_checking_title) },
                color = Color.White,
                fontSize = 24.ssp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = uiState.message.ifBlank { stringResource(R.string.activation_checking_message) },
            color = Color(0xE6FFFFFF),
            fontSize = 18.ssp,
        )
        // The detail line appears only when the detail is non-null and not blank; otherwise no
        // extra spacing is added.
        uiState.detail
            ?.takeIf { it.isNotBlank() }
            ?.let { detail ->
                Text(
                    text = detail,
                    color = Color(0xCCFFFFFF),
                    fontSize = 15.sspAtLeast(8f),
                )
            }
    }
}

@Composable
private fun ActivationRealDataSyncProgress(state: ActivationRealDataSyncUiState) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.sdp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bar turns red only once the sync has finished without success; it stays orange
            // both while running and after success.
            LinearProgressIndicator(
                progress = { state.progress },
                modifier = Modifier
                    .weight(1f)
                    .height(9.sdp)
                    .clip(RoundedCornerShape(5.sdp)),
                color = if (state.finished && !state.success) Color(0xFFD74F3F) else Color(0xFFFF8A2A),
                trackColor = Color(0x33FFFFFF),
            )
            Spacer(Modifier.width(14.sdp))
            // Shows progress as a plain count, for example 3 of 7 tasks done gives "3/7".
            Text(
                text = "${state.completedCount}/${state.totalCount}",
                color = Color.White,
                fontSize = 18.ssp,
                fontWeight = FontWeight.Bold,
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.sdp),
        ) {
            // Tasks appear in list order, one row each; an empty list shows the bar and count with
            // no rows.
            state.tasks.forEach { task ->
                ActivationRealDataTaskResultRow(task)
            }
        }
    }
}

/**
 * 显示总同步进度单个任务的当前结果。
 */
@Composable
private fun ActivationRealDataTaskResultRow(state: ActivationRealDataSyncTaskUiState) {
    // Clipping comes before background so the tint follows the rounded corners instead of filling
    // a square.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.sdp))
            .background(rowBackgroundColor(state))
            .padding(horizontal = 12.sdp, vertical = 9.sdp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.sdp),
        ) {
            Text(
                text = state.title.resolve(),
                color = Color.White,
                fontSize = 17.ssp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = state.toResultDescription(),
                color = Color(0xB3FFFFFF),
                fontSize = 13.sspAtLeast(8f),
            )
        }
        Spacer(Modifier.width(12.sdp))
        Text(
            text = state.statusText(),
            color = state.statusColor(),
            fontSize = 16.sspAtLeast(8f),
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * 格式化表级同步结果：范围、更新状态、行数和来源都放在一行。
 */
@Composable
private fun ActivationRealDataSyncTaskUiState.toResultDescription(): String {
    // A blank scope text falls back to the basic-information label, so every later format has a
    // scope.
    val scope = scopeText.resolve()
        .ifBlank { stringResource(com.selvero.xyxpos.ordersystem.R.string.app_basic_information) }

    // Reused tasks are checked before pending ones, so a reused task shows only its scope whatever
    // its status, without action, row count or source.
    if (reused) {
        return scope
    }
    // Pending tasks have no result yet, so only the waiting text with the scope is shown.
    if (status == ActivationRealDataSyncTaskStatus.PENDING) {
        return stringResource(com.selvero.xyxpos.ordersystem.R.string.app_waiting_for_synchronization_format, scope)
    }

    val action = stringResource(
        if (changed) {
            com.selvero.xyxpos.ordersystem.R.string.app_updated
        } else {
            com.selvero.xyxpos.ordersystem.R.string.app_no_changes
        }
    )
    // A blank or null message falls back to the common done text as the source.
    val source = message?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.core_common_done)

    // The format resource must take four arguments in this order: scope, action, row count,
    // source.
    return stringResource(com.selvero.xyxpos.ordersystem.R.string.app_rows_format, scope, action, rowCount, source)
}

@Composable
private fun ActivationRealDataSyncTaskUiState.statusText(): String {
    // This is exhaustive over the three statuses; a new status also needs a branch here, in
    // statusColor and in rowBackgroundColor.
    return when (status) {
        ActivationRealDataSyncTaskStatus.PENDING -> stringResource(com.selvero.xyxpos.ordersystem.R.string.app_wait)
        ActivationRealDataSyncTaskStatus.SUCCESS -> stringResource(com.selvero.xyxpos.ordersystem.R.string.app_success)
        ActivationRealDataSyncTaskStatus.FAILED -> stringResource(com.selvero.xyxpos.ordersystem.R.string.app_failed)
    }
}

private fun ActivationRealDataSyncTaskUiState.statusColor(): Color {
    return when (status) {
        ActivationRealDataSyncTaskStatus.PENDING -> Color(0x99FFFFFF)
        ActivationRealDataSyncTaskStatus.SUCCESS -> Color(0xFF7CFFB2)
        ActivationRealDataSyncTaskStatus.FAILED -> Color(0xFFFFA09A)
    }
}

/**
 * 按任务状态给整行加很浅的底色。
 */
private fun rowBackgroundColor(state: ActivationRealDataSyncTaskUiState): Color {
    // Success and failure reuse the hues from statusColor at alpha 0x24 (36/255, about 14%), so
    // the row tint matches the label color.
    return when (state.status) {
        ActivationRealDataSyncTaskStatus.PENDING -> Color(0x16FFFFFF)
        ActivationRealDataSyncTaskStatus.SUCCESS -> Color(0x247CFFB2)
        ActivationRealDataSyncTaskStatus.FAILED -> Color(0x24FFA09A)
    }
}

@Composable
private fun ActivationModeIndicator(state: ActivationUiState) {
    // The checking flag takes precedence over the mode: while it is set, a spinner replaces the
    // colored dot.
    if (state.checking) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.sdp),
            color = Color(0xFFFF8A2A),
            strokeWidth = 3.dp,
        )
        return
    }

    // Each mode maps to its own accent color; the same color fills the dot and draws the border.
    val color = when (state.mode) {
        ActivationUiMode.CHECKING -> Color(0xFFFF8A2A)
        ActivationUiMode.FETCH_FAILED -> Color(0xFFFFB545)
        ActivationUiMode.INACTIVE -> Color(0xFFFF5A5A)
    }
    // A 28-unit box with a 14-unit corner radius renders as a circle, and the 10-unit inner box
    // with radius 5 does the same. The fill uses 22% of the accent color, with a full-strength
    // border.
    Surface(
        modifier = Modifier.size(28.sdp),
        shape = RoundedCornerShape(14.sdp),
        color = color.copy(alpha = 0.22f),
        border = BorderStroke(1.dp, color),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(10.sdp)
                    .background(color, RoundedCornerShape(5.sdp)),
            )
        }
    }
}

@Preview(widthDp = 1920, heightDp = 1019)
@Composable
private fun ActivationStatusCardPreview() {
    // The 1920 passed to the theme matches the preview width, so the scaled sdp and ssp units
    // render at that screen size.
    OrderSystemTheme(1920f) {
        ActivationStatusCard(
            uiState = ActivationPreviewData.syncingState
        )
    }
}
