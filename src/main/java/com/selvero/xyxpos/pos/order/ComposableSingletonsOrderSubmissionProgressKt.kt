/*
 * Holds one lambda that shows CoreBlockingLoadingDialog with the shared processing text, looked up
 * through stringResource so it follows the current locale.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.dialog.CoreBlockingLoadingDialog

@Suppress("detekt.ComposableLambdaParameterPosition")
internal object `ComposableSingletonsOrderSubmissionProgressKt` {
    internal val processingDialog: @Composable () -> Unit =
        { CoreBlockingLoadingDialog(text = stringResource(R.string.core_common_processing)) }
}
