/*
 * Holds one shared composable lambda that takes an indexed step and a modifier and renders it as a
 * QueueWelcomeStep, always passing null as its third argument.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.collections.IndexedValue

internal object ComposableSingletonsDiningQueueScreen {
    // Steps are shown numbered from 1.
    internal val welcomeStep: @Composable (IndexedValue<Int>, Modifier) -> Unit =
        { indexedValue, modifier ->
            QueueWelcomeStep(
                indexedValue.index + 1,
                indexedValue.value,
                null,
                modifier
            )
        }
}
