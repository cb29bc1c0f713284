/*
 * Bundles a JSON reply body, a flag for local execution and a no-argument validation callback.
 */
package com.selvero.xyxpos.core.data.handover

import org.json.JSONObject

data class ShiftBusinessReply(val body: JSONObject, val executedLocally: Boolean, val validateOrigin: () -> Unit)
