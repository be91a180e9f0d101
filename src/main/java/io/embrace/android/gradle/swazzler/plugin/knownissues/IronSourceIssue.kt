package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger

/**
 * The known clash between IronSource's classes and the Transform-based swazzling: a failure whose
 * messages name IronSource is explained with a warning.
 */
class IronSourceIssue {
    private val logger = Logger.newLogger(IronSourceIssue::class.java)

    /** Logs the warning when one of the failure's messages names IronSource; returns whether it did. */
    fun check(messages: Sequence<String?>): Boolean {
        // Null messages are skipped. The match ignores case, so "IronSource" and "ironsource" both
        // count.
        val found = messages.any { it?.contains("ironsource", ignoreCase = true) == true }
        if (found) {
            logger.warn(
                "The build failed on an IronSource class. IronSource's classes are known to clash with the " +
                    "Transform API swazzling; swazzle with the ASM API instead by removing " +
                    "embrace.useAsmTransformApi=false from gradle.properties.",
            )
        }
        // The caller receives the match result even though only the warning is acted on here.
        return found
    }

    /**
     * Walks the failure and then each cause in turn until a cause is null.
     */
    fun check(failure: Throwable): Boolean = check(generateSequence(failure) { it.cause }.map { it.message })
}
