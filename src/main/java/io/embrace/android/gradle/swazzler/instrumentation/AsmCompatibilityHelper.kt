package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import org.gradle.api.Project

/**
 * Tells whether swazzling uses the ASM instrumentation API rather than the old Transform API.
 */
object AsmCompatibilityHelper {
    /**
     * True selects ASM instrumentation; false keeps the Transform API path.
     */
    @JvmStatic
    fun shouldUseASM(project: Project): Boolean = project.getUseAsmTransformApi()
}
