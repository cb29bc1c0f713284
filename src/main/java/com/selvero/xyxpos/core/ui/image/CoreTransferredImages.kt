/*
 * Keeps a process-wide map from image urls to transferred files under each shop's directory.
 * Loading is versioned: beginLoad bumps a revision, the loader reads index.json with readIndex,
 * and publish installs the map only if no later beginLoad or clear has run. resolve reads the
 * volatile state without locking. It returns a file only while the published isCurrent callback
 * says true, and otherwise returns the url.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.Context

import java.io.File

import org.json.JSONObject

object CoreTransferredImages {
    /**
     * The three values are replaced together, so readers never pair one load's map with another's
     * validity check.
     */
    private data class IndexState(
        val revision: Long,
        val images: Map<String, File>,
        val isCurrent: () -> Boolean,
    )

    private val publicationLock = Any()
    /**
     * The initial isCurrent is false, so resolve returns urls until a load is published.
     */
    @Volatile private var state = IndexState(
        revision = 0L,
        images = emptyMap(),
        isCurrent = { false },
    )

    fun directory(
        context: Context,
        shopId: Long,
    ): File {
        require(shopId > 0L)
        return File(context.filesDir, "transferred-images/$shopId")
    }

    fun beginLoad(): Long = synchronized(publicationLock) {
        // For example, revision 3 becomes 4, and a publish still holding 3 is then ignored.
        state = state.copy(revision = state.revision + 1L)
        state.revision
    }

    fun readIndex(
        context: Context,
        shopId: Long,
    ): Map<String, File> {
        val directory = directory(context, shopId)
        val indexFile = File(directory, "index.json")
        // A missing index yields an empty map, not an error.
        if (!indexFile.isFile) return emptyMap()
        val json = JSONObject(indexFile.readText())
        return buildMap {
            json.keys().forEach { url ->
                val fileName = json.getString(url)
                // A single entry that is not 64 lowercase hex characters plus .img throws, failing
                // the whole read.
                require(fileName.matches(Regex("[a-f0-9]{64}\\.img")))
                // Listed files that no longer exist are skipped.
                File(directory, fileName).takeIf(File::isFile)?.let { file ->
                    put(url, file)
                }
            }
        }
    }

    fun publish(
        revision: Long,
        images: Map<String, File>,
        isCurrent: () -> Boolean,
    ) {
        synchronized(publicationLock) {
            // A stale revision drops the publish silently.
            if (state.revision == revision) {
                state = IndexState(
                    revision = revision,
                    images = images,
                    isCurrent = isCurrent,
                )
            }
        }
    }

    // Returns the transferred local file for the url, or the url itself when none is known.
    fun resolve(url: String): Any {
        val currentState = state
        // isCurrent is evaluated on every lookup.
        if (!currentState.isCurrent()) return url
        return currentState.images[url]
            ?: url
    }

    fun clear() {
        synchronized(publicationLock) {
            // Bumping the revision also voids any load in progress.
            state = IndexState(
                revision = state.revision + 1L,
                images = emptyMap(),
                isCurrent = { false },
            )
        }
    }
}
