/*
 * Reads a member email-code check; true only when "data" is true.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.network.CoreResponseBodyParser

fun parseMemberEmailCodeVerification(rawBody: String): Boolean =
    CoreResponseBodyParser.requireSuccess(rawBody).body["data"] == true
