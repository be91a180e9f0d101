package io.embrace.android.gradle.swazzler.plugin.extension

import javax.inject.Inject
import org.gradle.api.Project
import org.gradle.api.provider.Property

/**
 * The user's `swazzler { }` block.
 */
abstract class SwazzlerExtension @Inject constructor(@Suppress("UNUSED_PARAMETER") project: Project) {

    /** Whether class files extracted from jars get encoded file names. */
    abstract val encodeExtractedFileNames: Property<Boolean>

    /** Whether adding the runtime SDK dependency is skipped. */
    abstract val disableDependencyInjection: Property<Boolean>

    /**
     * These conventions make get() return false when the user leaves a setting unset, so readers
     * need no fallback.
     */
    init {
        encodeExtractedFileNames.convention(false)
        disableDependencyInjection.convention(false)
    }
}
