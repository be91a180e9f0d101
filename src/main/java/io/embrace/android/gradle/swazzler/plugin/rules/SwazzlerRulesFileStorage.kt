package io.embrace.android.gradle.swazzler.plugin.rules

import org.gradle.api.Project
import org.json.JSONObject

/**
 * Keeps the swazzling rules (artifact name -> names of its swazzled classes) as a JSON object in
 * `build/embrace/swazzling-rules.json`.
 */
class SwazzlerRulesFileStorage(project: Project) {

    val file = project.layout.buildDirectory.file("embrace/swazzling-rules.json")

    /** The stored rules; empty when there is no readable file. */
    fun read(): Map<String, List<String>> = runCatching {
        // A missing file, invalid JSON or a non-array value all give an empty map, so every
        // artifact is swazzled.
        val json = JSONObject(file.get().asFile.readText())
        json.keySet().associateWith { key -> json.getJSONArray(key).map { it.toString() } }
    }.getOrDefault(emptyMap())

    fun write(rules: Map<String, Collection<String>>) {
        val target = file.get().asFile
        target.parentFile.mkdirs()
        // Sorting keeps the file stable across runs. It is written with an indent of 2.
        target.writeText(JSONObject(rules.mapValues { it.value.sorted() }).toString(2))
    }
}
