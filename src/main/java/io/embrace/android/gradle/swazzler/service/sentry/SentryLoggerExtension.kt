package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.provider.Property

/**
 * Holds the project's SentryLogger for the parts configured later (the Transform tasks).
 */
abstract class SentryLoggerExtension {
    /**
     * Set once by SetupExecutionPhaseSentryLogger.
     */
    abstract val sentryLogger: Property<SentryLogger>
}
