/*
 * Keeps a single composable lambda, built once with a fixed key and with change tracking off, that
 * shows SelfScreenServerScreen with an empty callback so the screen renders on its own.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletonsSelfScreenServerScreenKt` {
    // Sample server screen with a no-op callback.
    @Suppress("UNCHECKED_CAST")
    internal val screenServerScreenPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        557314810,
        false,
    ) @Composable {
        SelfScreenServerScreen({})
    } as Function2<Composer, Int, Unit>
}
