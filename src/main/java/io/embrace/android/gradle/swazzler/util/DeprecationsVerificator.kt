package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.SwazzlerException
import org.gradle.api.file.Directory

/**
 * Fails the build when a configuration the plugin no longer reads is present.
 */
object DeprecationsVerificator {
    fun verifySwazzlerJsonConfiguration(projectDir: Directory) {
        // Only the file's presence counts; its contents are never read, so even {} fails the
        // build.
        if (projectDir.file("swazzler.json").asFile.exists()) {
            throw SwazzlerException(
                "swazzler.json is no longer supported: move its settings to src/main/embrace-config.json and delete it.",
            )
        }
    }
}
