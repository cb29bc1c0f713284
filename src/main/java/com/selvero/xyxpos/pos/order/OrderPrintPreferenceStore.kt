/*
 * Keeps the guest, kitchen and checkout ticket on/off settings in one named preference file, with
 * an in-memory cache for each setting. Save methods set the cache first and then queue the disk
 * write with apply(). Load methods return the cached value if there is one; otherwise they read
 * the preference with the caller's default and cache the result. Peek methods never touch storage,
 * so until a load or save has run in the process, they return the given default.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.core.preference.CorePreferenceStorage

internal object OrderPrintPreferenceStore {
    private const val PREF_NAME = "pos_order_print_preference"
    private const val KEY_GUEST_TICKET_ENABLED = "guest_ticket_enabled"
    private const val KEY_KITCHEN_TICKET_ENABLED = "kitchen_ticket_enabled"
    private const val KEY_CHECKOUT_TICKET_ENABLED = "checkout_ticket_enabled"

    @Volatile
    private var cachedGuestTicketEnabled: Boolean? = null

    @Volatile
    private var cachedKitchenTicketEnabled: Boolean? = null

    @Volatile
    private var cachedCheckoutTicketEnabled: Boolean? = null

    fun peekGuestTicketEnabled(defaultValue: Boolean): Boolean {
        return cachedGuestTicketEnabled ?: defaultValue
    }

    fun peekKitchenTicketEnabled(defaultValue: Boolean): Boolean {
        return cachedKitchenTicketEnabled ?: defaultValue
    }

    fun peekCheckoutTicketEnabled(defaultValue: Boolean): Boolean {
        return cachedCheckoutTicketEnabled ?: defaultValue
    }

    fun saveGuestTicketEnabled(
        context: Context,
        enabled: Boolean
    ) {
        // The cache is set before apply() so that peek and load return the new value at once, even
        // while the disk write is still pending.
        cachedGuestTicketEnabled = enabled
        CorePreferenceStorage.preferences(
            context = context,
            name = PREF_NAME
        ).edit()
            .putBoolean(KEY_GUEST_TICKET_ENABLED, enabled)
            .apply()
    }

    fun saveKitchenTicketEnabled(
        context: Context,
        enabled: Boolean
    ) {
        cachedKitchenTicketEnabled = enabled
        CorePreferenceStorage.preferences(
            context = context,
            name = PREF_NAME
        ).edit()
            .putBoolean(KEY_KITCHEN_TICKET_ENABLED, enabled)
            .apply()
    }

    fun saveCheckoutTicketEnabled(
        context: Context,
        enabled: Boolean
    ) {
        cachedCheckoutTicketEnabled = enabled
        CorePreferenceStorage.preferences(
            context = context,
            name = PREF_NAME
        ).edit()
            .putBoolean(KEY_CHECKOUT_TICKET_ENABLED, enabled)
            .apply()
    }

    fun loadGuestTicketEnabled(
        context: Context,
        defaultValue: Boolean
    ): Boolean {
        // Once a value is cached, later calls ignore both storage and defaultValue. For example,
        // after load(ctx, false) returns false, load(ctx, true) still returns false.
        cachedGuestTicketEnabled?.let { return it }

        val enabled = CorePreferenceStorage.preferences(
            context = context,
            name = PREF_NAME
        ).getBoolean(KEY_GUEST_TICKET_ENABLED, defaultValue)
        // When the key is absent, the default is cached here and holds for the rest of the
        // process, although nothing is written to disk.
        cachedGuestTicketEnabled = enabled
        return enabled
    }

    fun loadKitchenTicketEnabled(
        context: Context,
        defaultValue: Boolean
    ): Boolean {
        cachedKitchenTicketEnabled?.let { return it }

        val enabled = CorePreferenceStorage.preferences(
            context = context,
            name = PREF_NAME
        ).getBoolean(KEY_KITCHEN_TICKET_ENABLED, defaultValue)
        cachedKitchenTicketEnabled = enabled
        return enabled
    }

    fun loadCheckoutTicketEnabled(
        context: Context,
        defaultValue: Boolean
    ): Boolean {
        cachedCheckoutTicketEnabled?.let { return it }

        val enabled = CorePreferenceStorage.preferences(
            context = context,
            name = PREF_NAME
        ).getBoolean(KEY_CHECKOUT_TICKET_ENABLED, defaultValue)
        // Works the same way as the guest and kitchen loaders, using the checkout key and cache.
        cachedCheckoutTicketEnabled = enabled
        return enabled
    }
}
