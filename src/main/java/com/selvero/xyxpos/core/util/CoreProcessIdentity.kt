package com.selvero.xyxpos.core.util

import android.os.Process
import java.util.UUID

/**
 * Identity of this process run: the pid and a random part, so a restarted process that happens to
 * get the same pid still has a new identity.
 */
object CoreProcessIdentity {
    val id: String = "${Process.myPid()}-${UUID.randomUUID()}"
}
