package com.selvero.xyxpos.pos.table

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope

private const val TABLE_GRID_COLUMN_COUNT = 5

private const val TAG_PAGE_TRACE = "PageTrace"

private const val TAG_REFRESH_TRACE = "RefreshTrace"

private var lastDefaultTableDisplay: TableOrderDisplay? = null

@Composable
fun TableOrderScreen(
    result: DeskQueryResult = emptyDeskQueryResult(),
    trackBinding: Boolean = true,
    userInfo: String = "",
) {
    // With tracking off, the key below stays -1 and the page is never recreated.
    val bindingGeneration = if (trackBinding) {
        // Collection pauses below STARTED; the latest generation applies on resume.
        ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle().value
    } else {
        -1L
    }
    // A new binding generation recreates the page and its remembered state.
    key(bindingGeneration) {
        TableOrderPage(
            result,
            trackBinding,
            userInfo,
            bindingGeneration,
        )
    }
}
