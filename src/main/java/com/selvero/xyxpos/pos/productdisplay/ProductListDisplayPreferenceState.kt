/*
 * Holds the current shop's product-list display preference as Compose state, seeded from the
 * store's current value and then replaced by a background load and by each shared update.
 */
package com.selvero.xyxpos.pos.productdisplay

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberProductListDisplayPreferenceState(): MutableState<ProductListDisplayPreference> {
    val context = LocalContext.current.applicationContext
    val shopId = ShopDataScope.requireCurrentShopId()
    val current = ProductListDisplayPreferenceStore.current()
    val shared by ProductListDisplayPreferenceStore.updates(shopId)
        .collectAsStateWithLifecycle(initialValue = current)
    // Keyed on context and shop ID, so switching shop drops local edits and restarts from the
    // store's current value.
    val state = remember(context, shopId) { mutableStateOf(current) }
    CoreLaunchedEffect(context, shopId) {
        // The load runs on the IO dispatcher, and its result overwrites the state whenever it
        // arrives.
        val value = withContext(Dispatchers.IO) { ProductListDisplayPreferenceStore.load(context) }
        state.value = value
    }
    // Reruns on each new shared value, so a local write lasts only until the next update for this
    // shop.
    CoreLaunchedEffect(shopId, shared) {
        state.value = shared
    }
    return state
}
