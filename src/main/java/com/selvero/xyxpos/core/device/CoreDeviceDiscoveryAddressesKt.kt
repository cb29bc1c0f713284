/*
 * Merges addresses from named sources, in list order, into an insertion-ordered set that drops
 * blanks and duplicates. validate runs before and after each source; cancellation is rethrown,
 * while other exceptions go to failed and count as an empty list.
 */
package com.selvero.xyxpos.core.device

import java.util.concurrent.CancellationException

internal fun collectDiscoveryAddressSources(
    sources: List<Pair<String, () -> List<String>>>,
    validate: () -> Unit,
    failed: (source: String, error: Exception) -> Unit
): List<String> = LinkedHashSet<String>().apply {
    sources.forEach { (name, source) ->
        validate()
        val addresses = try {
            source()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed(name, error)
            emptyList()
        }
        validate()
        addAll(addresses.filter { it.isNotBlank() })
    }
}.toList()
