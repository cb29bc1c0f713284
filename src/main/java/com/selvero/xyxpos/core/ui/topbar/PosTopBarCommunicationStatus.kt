/*
 * Rewrites the top-bar status list for the communication slot. Unless isSlave is true, including
 * when it is null, any master_link entry is removed. Otherwise exactly one master_link entry is
 * kept, and it is available only when masterConnected is true.
 */
package com.selvero.xyxpos.core.ui.topbar

internal fun List<PosTopBarStatusUiState>.resolveCommunicationStatus(
    isSlave: Boolean?,
    masterConnected: Boolean?
): List<PosTopBarStatusUiState> {
    if (isSlave != true) {
        return filterNot { status -> status.statusKey == "master_link" }
    }

    val masterLinkStatus = PosTopBarStatusUiState(
        statusKey = "master_link",
        available = masterConnected == true
    )
    // The master link takes the slot of the first server push / master link entry; later ones are dropped.
    var hasReplacedCommunicationSlot = false
    val replaceWithMasterLink: (PosTopBarStatusUiState?) -> PosTopBarStatusUiState? = { status ->
        if (hasReplacedCommunicationSlot) {
            null
        } else {
            hasReplacedCommunicationSlot = true
            masterLinkStatus
        }
    }
    // Example: [network, server_push, master_link] becomes [network, master_link].
    val replaced = map { status ->
        when (status.statusKey) {
            "server_push",
            "master_link" -> replaceWithMasterLink(status)
            else -> status
        }
    }.filterNotNull()
    return if (hasReplacedCommunicationSlot) {
        replaced
    } else {
        // If there was no entry to replace, for example [network], the result is [master_link,
        // network].
        listOf(masterLinkStatus) + replaced
    }
}
