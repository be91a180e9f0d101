package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.Project
import org.gradle.api.file.Directory

/**
 * Gives the checkpoints that write to the root project's dir when enabled, else ones that record nothing.
 */
class SetupTestCheckpoints {
    operator fun invoke(@Suppress("UNUSED_PARAMETER") project: Project, rootDir: Directory, enabled: Boolean): SwazzlerTestCheckPoints =
        if (enabled) {
            DefaultTestCheckpoints(rootDir)
        } else {
            // Disabled checkpoints discard every call, so callers need no enabled check and no
            // file is written.
            object : SwazzlerTestCheckPoints {
                override fun setProperty(key: String, value: String) = Unit

                override fun addPropertyItem(key: String, value: String) = Unit
            }
        }
}
