/*
 * Creates the project's SentryLogger, reading the disabled flag from the project at call time,
 * stores it in a new embraceSentryLogger extension and returns it. Gradle refuses a second
 * extension with the same name, so this can run only once per project.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * Creates the project's SentryLogger and registers it as SentryLoggerExtension.
 */
class SetupExecutionPhaseSentryLogger {
    operator fun invoke(
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
    ): SentryLogger {
        // The variant list is passed as a provider and read only when an exception is sent.
        val sentryLogger = SentryLogger(project.isCollectBuildDataDisabled(), systemWrapper, variantConfigurations, buildIdProvider)
        project.extensions.create("embraceSentryLogger", SentryLoggerExtension::class.java).sentryLogger.set(sentryLogger)
        return sentryLogger
    }
}
