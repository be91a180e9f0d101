package io.embrace.android.gradle.swazzler.testcheckpoints

/**
 * Records the plugin's progress for tests.
 */
interface SwazzlerTestCheckPoints {
    /**
     * Storage is left to implementations; the disabled one in SetupTestCheckpoints ignores both
     * calls.
     */
    fun setProperty(key: String, value: String)

    fun addPropertyItem(key: String, value: String)

    /** Records that the plugin started. */
    fun started() = setProperty("started", "true")
}
