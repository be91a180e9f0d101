package io.embrace.android.gradle.swazzler.plugin.rules

import java.util.concurrent.ConcurrentHashMap

/**
 * Collects which classes of each artifact were swazzled in this run, and skips an artifact whose
 * rules from a previous run list no swazzled class.
 */
class SmartSwazzlingManager(val storage: SwazzlerRulesFileStorage) {

    /**
     * Lazy, so the file is read once, on the first needsSwazzling call.
     */
    private val storedRules by lazy { storage.read() }
    private val rules = ConcurrentHashMap<String, MutableSet<String>>()

    /** Directory inputs (a null artifact) are always swazzled, so they are not recorded. */
    fun addSwazzledClass(artifact: String?, className: String) {
        if (artifact != null) classesOf(artifact).add(className)
    }

    @Suppress("UNUSED_PARAMETER")
    fun addUnswazzledClass(artifact: String?, className: String) {
        // Records the artifact with no classes. If nothing in it is swazzled, the saved rules mark
        // it to be skipped next run.
        if (artifact != null) classesOf(artifact)
    }

    /** False only when the stored rules list [artifact] with no swazzled class; that entry is kept. */
    fun needsSwazzling(artifact: String): Boolean {
        // An artifact missing from the stored rules is swazzled. One stored with an empty list is
        // skipped and recorded again, so the next save keeps it.
        val skip = storedRules[artifact]?.isEmpty() == true
        if (skip) classesOf(artifact)
        return !skip
    }

    fun saveRules() = storage.write(rules)

    /**
     * Uses a concurrent set because classes may be added from several threads.
     */
    private fun classesOf(artifact: String) = rules.computeIfAbsent(artifact) { ConcurrentHashMap.newKeySet() }
}
