/*
 * Loads three member detail sections concurrently in child coroutines and suspends until all
 * finish. Each result is wrapped and published, while an exception reports only that section as
 * failed and the others continue.
 */
package com.selvero.xyxpos.core.data.member

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun loadMemberDetailSections(
    loadProfile: suspend () -> MemUserEntity,
    loadConsumption: suspend () -> String,
    loadHistory: suspend () -> MemberBalanceHistorySummary,
    publish: suspend (MemberDetailUpdate) -> Unit,
    failed: suspend (MemberDetailSection, Throwable) -> Unit
): Job = coroutineScope {
    // Each section is loaded on its own; a failure is reported for that section only.
    suspend fun read(section: MemberDetailSection, block: suspend () -> MemberDetailUpdate) {
        val update = try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed(section, error)
            // Skips publish, so each section gets either an update or a failure, never both.
            return
        }
        publish(update)
    }

    launch {
        read(MemberDetailSection.PROFILE) { MemberDetailUpdate.Profile(loadProfile()) }
    }
    launch {
        read(MemberDetailSection.CONSUMPTION) { MemberDetailUpdate.Consumption(loadConsumption()) }
    }
    launch {
        read(MemberDetailSection.HISTORY) { MemberDetailUpdate.History(loadHistory()) }
    }
}
