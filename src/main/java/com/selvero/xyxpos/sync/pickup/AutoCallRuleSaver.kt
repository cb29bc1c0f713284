/*
 * Forwards a parsed automatic call rule to PickupSync as an "autoRule" request.
 */
package com.selvero.xyxpos.sync.pickup

internal class AutoCallRuleSaver : suspend (String) -> Unit {
    override suspend fun invoke(rule: String) {
        PickupSync.request("autoRule", parsedRule = rule)
    }
}
