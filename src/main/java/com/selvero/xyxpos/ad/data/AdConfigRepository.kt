/*
 * Reads and writes the ad playlist as JSON, either in local storage or in an adConfig.txt file
 * inside a USB ad directory. Reading goes from file to parseConfig, parseSchedule and parseFile,
 * and writing goes through the three toJson overloads. Parsing fills in defaults and drops bad
 * entries, and reads and writes report failure as null or false instead of throwing.
 * createDefaultConfig builds an all-day playlist from a list of media files.
 */
package com.selvero.xyxpos.ad.data

import com.selvero.xyxpos.ad.bean.AdConfig
import com.selvero.xyxpos.ad.bean.AdFileConfig
import com.selvero.xyxpos.ad.bean.AdScheduleConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class AdConfigRepository {
    fun readLocalConfig(): AdConfig? {
        return readConfig(AdStorage.localConfigFile())
    }

    fun readUsbConfig(adDir: File): AdConfig? {
        return readConfig(File(adDir, "adConfig.txt"))
    }

    fun saveLocalConfig(config: AdConfig): Boolean {
        return writeConfig(AdStorage.localConfigFile(), config)
    }

    fun writeUsbConfig(adDir: File, config: AdConfig): Boolean {
        return writeConfig(File(adDir, "adConfig.txt"), config)
    }

    /**
     * Files are sorted by name ignoring case and numbered from 1. Only images get a duration. For
     * example, "b.mp4" and "A.png" become A.png with sort 1 and duration 5, then b.mp4 with sort 2
     * and duration 0. All files go into one schedule from 00:00 to 24:00.
     */
    fun createDefaultConfig(files: List<File> = emptyList()): AdConfig {
        val fileConfigs = files.sortedBy { it.name.lowercase() }
            .mapIndexed { index, file ->
                AdFileConfig(
                    name = file.name,
                    size = file.length(),
                    duration = if (AdFileTypes.isImage(file.name)) DEFAULT_IMAGE_DURATION_SECONDS else 0,
                    sort = index + 1,
                )
            }
        return AdConfig(
            mode = "online",
            schedules = listOf(
                AdScheduleConfig(
                    startTime = "00:00",
                    endTime = "24:00",
                    files = fileConfigs,
                ),
            ),
        )
    }

    /**
     * Returns null if the file is missing or unreadable. It also returns null if its text is not
     * valid JSON or parsing throws in any other way.
     */
    private fun readConfig(file: File): AdConfig? {
        if (!file.exists() || !file.canRead()) {
            return null
        }
        return runCatching { parseConfig(JSONObject(file.readText(Charsets.UTF_8))) }.getOrNull()
    }

    /**
     * Creates any missing parent directories first. The JSON is written with an indent of 2, and
     * any exception turns into false.
     */
    private fun writeConfig(file: File, config: AdConfig): Boolean {
        return runCatching {
            file.parentFile?.mkdirs()
            file.writeText(toJson(config).toString(2), Charsets.UTF_8)
            true
        }.getOrDefault(false)
    }

    /**
     * A missing schedules array gives an empty list, and entries that are not objects are skipped.
     * A missing or blank mode becomes "online".
     */
    private fun parseConfig(json: JSONObject): AdConfig {
        val schedulesJson = json.optJSONArray("schedules") ?: JSONArray()
        val schedules = (0 until schedulesJson.length()).mapNotNull { index ->
            schedulesJson.optJSONObject(index)?.let(::parseSchedule)
        }
        return AdConfig(
            mode = json.optString("mode", "online").ifBlank { "online" },
            schedules = schedules,
        )
    }

    /**
     * Missing times fall back to the full day, 00:00 to 24:00. Non-object file entries are
     * skipped, and parseFile may also drop some.
     */
    private fun parseSchedule(json: JSONObject): AdScheduleConfig {
        val filesJson = json.optJSONArray("files") ?: JSONArray()
        val files = (0 until filesJson.length()).mapNotNull { index ->
            filesJson.optJSONObject(index)?.let(::parseFile)
        }
        return AdScheduleConfig(
            startTime = json.optString("startTime", "00:00"),
            endTime = json.optString("endTime", "24:00"),
            files = files,
        )
    }

    private fun parseFile(json: JSONObject): AdFileConfig? {
        // An entry with a missing or blank name is dropped, so the schedule never holds a nameless
        // file.
        val name = json.optString("name").takeIf { it.isNotBlank() } ?: return null
        return AdFileConfig(
            name = name,
            size = json.optLong("size", 0L),
            duration = json.optInt("duration", 0),
            sort = json.optInt("sort", 0),
        )
    }

    private fun toJson(config: AdConfig): JSONObject {
        return JSONObject()
            .put("mode", config.mode)
            .put(
                "schedules",
                JSONArray().apply {
                    config.schedules.forEach { schedule ->
                        put(toJson(schedule))
                    }
                },
            )
    }

    private fun toJson(schedule: AdScheduleConfig): JSONObject {
        return JSONObject()
            .put("startTime", schedule.startTime)
            .put("endTime", schedule.endTime)
            .put(
                "files",
                JSONArray().apply {
                    // Files are written in ascending sort order, so a saved config can come back
                    // in a different order than it had in memory. sortedBy is stable, so files
                    // with equal sort values keep their list order.
                    schedule.files.sortedBy { it.sort }.forEach { file ->
                        put(toJson(file))
                    }
                },
            )
    }

    private fun toJson(file: AdFileConfig): JSONObject {
        return JSONObject()
            .put("name", file.name)
            .put("size", file.size)
            .put("duration", file.duration)
            .put("sort", file.sort)
    }

    private companion object {
        const val DEFAULT_IMAGE_DURATION_SECONDS = 5
    }
}
