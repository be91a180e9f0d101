package io.embrace.android.gradle.swazzler.util

/**
 * Reads facts about the machine running the build.
 */
open class SystemWrapper {
    /**
     * Open, so a subclass can report another OS or Java version.
     */
    open fun getOsName(): String = System.getProperty("os.name")

    open fun getJavaVersion(): String = System.getProperty("java.version")
}
