package io.embrace.android.gradle.swazzler.testcheckpoints

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.Logger
import java.io.File
import java.io.FileWriter
import java.io.IOException
import org.gradle.api.file.Directory
import org.json.JSONObject

class DefaultTestCheckpoints(rootProjectDir: Directory) : SwazzlerTestCheckPoints {

    companion object {
        const val FILE_NAME = "test_checkpoints.txt"
    }

    private val results = mutableMapOf<String, Any>()
    private val outputFile: File = File(rootProjectDir.asFile, FILE_NAME)

    /**
     * Returns the raw data captured in this observer.
     *
     * @return a map keyed by strings with the data captured, for tests
     */
    @VisibleForTesting
    fun getResults(): MutableMap<String, Any> {
        return results
    }


    override fun setProperty(key: String, value: String) {
        results[key] = value
        // Each change rewrites the full map, so the file always reflects every property recorded
        // so far.
        writeToDisk()
    }

    override fun addPropertyItem(key: String, value: String) {
        @Suppress("UNCHECKED_CAST")
        val items = results.computeIfAbsent(key) {
            mutableListOf<String>()
        } as MutableList<String>
        items.add(value)
        writeToDisk()
    }

    private fun writeToDisk() {
        DiskWriter.write(results, outputFile)
    }

    object DiskWriter {
        fun write(info: Map<String, Any>, outputFile: File) {
            // The map is serialized as one JSON object; list values become JSON arrays.
            val contents = JSONObject(info).toString()
            try {
                // Creating the writer truncates the file, so each write replaces the whole
                // snapshot; use closes the writer even if write throws.
                FileWriter(outputFile).use { writer ->
                    writer.write(contents)
                }
            } catch (e: IOException) {
                Logger.newLogger(DiskWriter::class.java).error("Exception for file: ${outputFile.absolutePath}", e)
                e.printStackTrace()
            }
        }
    }
}
