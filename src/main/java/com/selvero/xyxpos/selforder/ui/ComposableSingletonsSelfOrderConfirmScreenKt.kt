/*
 * Supplies three preview bodies that each render SelfOrderConfirmScreen with the same
 * SelfOrderPreviewData.confirmUiState and do-nothing callbacks. Nothing in these bodies tells the
 * landscape or short variants apart.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvero.xyxpos.selforder.SelfOrderPreviewData

// Preview content: the confirm screen with sample data and no-op callbacks.
internal object ComposableSingletonsSelfOrderConfirmScreenKt {
    val confirmScreenPreview: @Composable () -> Unit = {
        SelfOrderConfirmScreen(
            SelfOrderPreviewData.confirmUiState,
            remember { { Unit } },
            remember { { Unit } },
        )
    }

    val confirmLandscapeScreenPreview: @Composable () -> Unit = {
        SelfOrderConfirmScreen(
            SelfOrderPreviewData.confirmUiState,
            remember { { Unit } },
            remember { { Unit } },
        )
    }

    val confirmShortScreenPreview: @Composable () -> Unit = {
        SelfOrderConfirmScreen(
            SelfOrderPreviewData.confirmUiState,
            remember { { Unit } },
            remember { { Unit } },
        )
    }
}
