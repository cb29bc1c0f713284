/*
 * Keeps the app's chosen background in a private folder under filesDir and publishes it as a
 * StateFlow. The choice is the default, a preset, or a copied image file. load reads the saved
 * choice, and apply copies and checks a new image. apply then saves the choice atomically,
 * publishes it and deletes the other image files. Both methods run on the IO dispatcher behind one
 * mutex. load does nothing once a selection is ready, so calling prepareWithDefaultBackground
 * first skips reading disk.
 */
package com.selvero.xyxpos.core.ui.background

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AtomicFile
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AppBackgroundStore {
    private val mutex = Mutex()
    private val mutableSelection = MutableStateFlow(AppBackgroundSelection())
    val selection: StateFlow<AppBackgroundSelection> = mutableSelection.asStateFlow()

    /**
     * 20 MiB (20,971,520 bytes). apply checks it against the reported file length and again
     * against the bytes actually read, since the length can differ from what the copy receives.
     */
    const val MAX_IMAGE_BYTES = 20L * 1024L * 1024L

    fun prepareWithDefaultBackground() {
        mutableSelection.value = AppBackgroundSelection(ready = true)
    }

    // The selection file holds either "preset:<storageId>" or the name of the stored image file.
    suspend fun load(context: Context) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A ready selection, whether from prepareWithDefaultBackground, an earlier load or
            // apply, is never overwritten here.
            if (mutableSelection.value.ready) return@withLock
            val directory = directory(context)
            val selectionFile = AtomicFile(File(directory, "selection"))
            // AtomicFile.openRead restores from the .bak file when one exists, so a leftover
            // backup alone also counts as a saved selection.
            val storedName = if (selectionFile.baseFile.exists() || File(directory, "selection.bak").exists()) {
                selectionFile.openRead().bufferedReader().use { it.readText() }
            } else ""
            // Only names made of lowercase hex digits and hyphens ending in .image pass, such as
            // the UUID names apply creates; a "preset:" value contains a colon and yields null
            // here.
            val imageName = storedName.takeIf { it.matches(Regex("[a-f0-9-]+\\.image")) }
            val imageFile = imageName?.let { File(directory, it) }?.takeIf(File::isFile)
            val preset = AppBackgroundPreset.entries.firstOrNull { storedName == "preset:${it.storageId}" }
            // An empty or missing file means the default, so nothing is logged; only a nonblank
            // value that matches neither an existing image nor a preset is reported.
            if (storedName.isNotBlank() && imageFile == null && preset == null) {
                CoreLogger.w("AppBackground", "保存的背景不存在，使用默认背景 name=$storedName directory=$directory")
            }
            mutableSelection.value = AppBackgroundSelection(true, imageFile?.absolutePath, preset)
        }
    }

    suspend fun apply(context: Context, source: File?, preset: AppBackgroundPreset? = null) = withContext(Dispatchers.IO) {
        // At most one of source and preset may be given; with both null, an empty string is saved
        // and the default is used.
        require(source == null || preset == null)
        mutex.withLock {
            val directory = directory(context)
            // A fresh random name means the new copy never overwrites the image currently in use
            // before the selection is saved.
            val target = source?.let { File(directory, "${UUID.randomUUID()}.image") }
            var committed = false
            try {
                if (source != null && target != null) {
                    if (!source.isFile) throw IOException("Background source unavailable: $source")
                    if (source.length() > MAX_IMAGE_BYTES) {
                        throw BackgroundImageTooLargeException()
                    }
                    var copied = 0L
                    source.inputStream().use { input -> target.outputStream().use { output ->
                        val buffer = ByteArray(32768)
                        while (true) {
                            // Cancellation is checked between 32 KiB chunks, and the finally block
                            // then deletes the partial copy.
                            currentCoroutineContext().ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            copied += count
                            if (copied > MAX_IMAGE_BYTES) {
                                throw BackgroundImageTooLargeException()
                            }
                            output.write(buffer, 0, count)
                        }
                        // The copy is flushed to disk before the selection file can name it.
                        output.fd.sync()
                    } }
                    validateImage(context, target)
                }
                // This is the last cancellation point; saving, publishing and deleting old files
                // then finish even if the caller is cancelled.
                currentCoroutineContext().ensureActive()
                withContext(NonCancellable) {
                    val selectionFile = AtomicFile(File(directory, "selection"))
                    val output = selectionFile.startWrite()
                    try {
                        val value = preset?.let { "preset:${it.storageId}" } ?: target?.name.orEmpty()
                        output.write(value.toByteArray(Charsets.UTF_8)); selectionFile.finishWrite(output)
                    } catch (error: Throwable) { selectionFile.failWrite(output); throw error }
                    committed = true
                    mutableSelection.value = AppBackgroundSelection(true, target?.absolutePath, preset)
                    // Every .image except the new target is deleted; choosing a preset or the
                    // default leaves target null, so all stored images go.
                    val old = directory.listFiles()
                        ?.filter { it.extension == "image" && it != target }
                        .orEmpty()
                    old.forEach { file ->
                        if (!file.delete()) CoreLogger.w("AppBackground", "旧背景清理失败 path=${file.path}")
                    }
                }
            } finally {
                // Any failure or cancellation before the save deletes the new copy, so unsaved
                // images do not pile up.
                if (!committed && target != null && target.exists() && !target.delete()) {
                    CoreLogger.w("AppBackground", "未提交背景清理失败 path=${target.path}")
                }
            }
        }
    }

    /**
     * First the header must report a positive size and one of the listed MIME types; then Glide
     * fully decodes the file, and any exception becomes InvalidBackgroundImageException.
     */
    private fun validateImage(context: Context, file: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outMimeType !in setOf(
                "image/jpeg",
                "image/png",
                "image/webp",
                "image/bmp",
                "image/x-ms-bmp",
            )
        ) {
            throw InvalidBackgroundImageException()
        }
        // submit decodes at most 1920×1080 with fitCenter, and get blocks until done, which relies
        // on apply calling this off the main thread.
        val target = Glide.with(context.applicationContext)
            .asBitmap()
            .load(file)
            .fitCenter()
            .submit(1920, 1080)
        try {
            val decoded = target.get()
            if (decoded.width <= 0 || decoded.height <= 0) {
                throw InvalidBackgroundImageException()
            }
        } catch (error: Exception) {
            throw InvalidBackgroundImageException(error)
        } finally {
            Glide.with(context.applicationContext).clear(target)
        }
    }

    /**
     * The folder is created on first use, and an IOException stops load or apply if it cannot be
     * made.
     */
    private fun directory(context: Context): File = File(context.filesDir, "app_background").also { directory ->
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create background directory: $directory")
    }
}
