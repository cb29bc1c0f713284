/*
 * Keeps one shared lambda that takes a composable slot and just invokes it, adding no layout or
 * state.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable

@Suppress("detekt.ComposableLambdaParameterPosition")
internal object `ComposableSingletonsOrderProductGridHostKt` {
    internal val passThroughContent: @Composable (@Composable () -> Unit) -> Unit =
        { content: @Composable () -> Unit -> content() }
}
