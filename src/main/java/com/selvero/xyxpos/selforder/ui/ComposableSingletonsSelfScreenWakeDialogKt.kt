/*
 * Keeps one composable lambda, built once with a fixed key and with change tracking off, that
 * draws SelfScreenWakeDialog on its own.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletonsSelfScreenWakeDialogKt` {
    // Sample wake dialog, switched off, with no-op callbacks.
    @Suppress("UNCHECKED_CAST")
    internal val screenWakeDialogPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1926233472,
        false,
    ) @Composable {
        // The arguments go by position, so reordering SelfScreenWakeDialog's parameters would
        // change what this sample shows.
        SelfScreenWakeDialog(false, {}, {})
    } as Function2<Composer, Int, Unit>
}
