package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable

@Suppress("detekt.ComposableLambdaParameterPosition")
internal object `ComposableSingletonsOrderProductGridHostKt` {
    /**
     * Invokes the given content directly, adding no wrapper or layout around it.
     */
    internal val `lambda$528078476`: @Composable (@Composable () -> Unit) -> Unit =
        { content: @Composable () -> Unit -> content() }
}
