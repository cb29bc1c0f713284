/*
 * Loads the QRIS merchant name off the main thread and publishes it into a Compose state holder.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadQrisShopName(qrisShopName: MutableState<String>) {
    val loadedShopName = withContext(Dispatchers.IO) {
        loadQrisShopNameOrDefault()
    }
    // The state is written only after returning to the caller's dispatcher.
    qrisShopName.value = loadedShopName
}
