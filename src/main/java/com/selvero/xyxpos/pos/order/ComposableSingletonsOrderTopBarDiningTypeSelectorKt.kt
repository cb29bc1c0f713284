/*
 * Previews OrderTopBarDiningTypeSelector with TAKE_OUT preselected. The change callback does
 * nothing, so choosing another dining type leaves the selection at TAKE_OUT.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType

@Suppress("detekt.ComposableLambdaParameterPosition")
internal object `ComposableSingletonsOrderTopBarDiningTypeSelectorKt` {
    internal val diningTypeSelectorPreview: @Composable () -> Unit =
        { OrderTopBarDiningTypeSelector(selectedDiningType = StartOrderDiningType.TAKE_OUT, onDiningTypeChange = {}) }
}
