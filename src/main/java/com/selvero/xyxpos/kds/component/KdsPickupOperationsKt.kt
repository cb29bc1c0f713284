/*
 * Supplies pickup operations to Compose through a static local that defaults to null, and a
 * factory that keeps one instance until the context or composition scope changes.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

val LocalKdsPickupOperations = staticCompositionLocalOf<KdsPickupOperations?> { null }

@Composable
fun rememberKdsPickupOperations(): KdsPickupOperations {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    return remember(context, scope) { KdsPickupOperations(context, scope) }
}
