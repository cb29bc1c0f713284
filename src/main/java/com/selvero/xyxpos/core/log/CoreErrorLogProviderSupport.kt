package com.selvero.xyxpos.core.log

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Serves the module's error log to a content provider: as a read-only file and as a cursor with one
 * row per log file.
 */
object CoreErrorLogProviderSupport {

    fun openErrorLogFile(context: Context, module: String): ParcelFileDescriptor {
        val file = CoreErrorLogStore.logFile(context, module)
        // An empty file is created so a reader gets an empty log instead of an error.
        file.parentFile?.mkdirs()
        if (!file.exists()) file.createNewFile()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Columns are filled by name: module (source), file name, path, size, last modified and content;
     * a column with any other name stays null.
     */
    fun queryErrorLog(context: Context, module: String, columns: Array<String>): Cursor {
        val cursor = MatrixCursor(columns)
        CoreErrorLogStore.logFiles(context, module).forEach { file ->
            cursor.addRow(Array(columns.size) { index -> columnValue(columns[index], module, file) })
        }
        return cursor
    }

    private fun columnValue(column: String, module: String, file: File): Any? =
        when (column.lowercase().filter(Char::isLetterOrDigit)) {
            "module", "source" -> module
            "name", "filename" -> file.name
            "path", "filepath", "uri" -> file.absolutePath
            "size", "length", "bytes", "filesize" -> file.length()
            "lastmodified", "modified", "time", "updatetime" -> file.lastModified()
            "content", "log", "text" -> file.readText(Charsets.UTF_8)
            else -> null
        }
}
