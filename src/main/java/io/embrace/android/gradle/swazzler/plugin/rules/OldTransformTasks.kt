/*
 * Wires the transform-based instrumentation into an Android application build. A manifest built
 * from the config and one SmartSwazzlingManager, backed by the project's rules-file storage, are
 * shared by the Swazzle transform and, when ASM is not used, by the per-variant swazzling rules
 * tasks. An IronSource known-issue check is attached as a build service. On Gradle versions
 * without build service support, it is attached as a build-finished listener instead.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.knownissues.IronSourceIssue
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.registration.SwazzlingRulesRegistration
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project

/**
 * Register Swazzle tasks.
 */
fun registerOldTransformTasks(
    project: Project,
    androidExtension: AppExtension,
    swazzlerExtension: SwazzlerExtension,
    config: Config,
) {
    val manifest = SwazzleManifest.buildManifest(config)

    val storage = SwazzlerRulesFileStorage(project)
    // The same manager instance goes to both the transform and the rules registration below, so
    // both work against one rules-file storage.
    val smartSwazzlingManager = SmartSwazzlingManager(storage)

    // Register the Swazzler transform.
    registerSwazzlerTransformer(
        project,
        androidExtension,
        swazzlerExtension,
        manifest,
        smartSwazzlingManager,
    )
    registerBuildListenerForTransform(project)

    // Swazzling rules are only registered when ASM instrumentation is not used.
    if (registerSwazzlingRules(androidExtension, project, smartSwazzlingManager)) {
        project.logger.debug("Successfully registered swazzling rules")
    }
}

// Registers swazzling rules tasks for each application variant; returns false when ASM is used.
fun registerSwazzlingRules(appExtension: AppExtension, project: Project, smartSwazzlingManager: SmartSwazzlingManager): Boolean {
    // The ASM check is made once for the whole project, not per variant.
    return if (AsmCompatibilityHelper.shouldUseASM(project)) {
        project.logger.debug("Swazzling rules not needed for any variant")
        false
    } else {
        // configureEach runs the registration lazily for every application variant, including
        // variants added after this call, so a true result only means that the callback was
        // attached.
        appExtension.applicationVariants
            .configureEach { variant ->
                project.logger.debug("Registering swazzling rules tasks for variant=${variant.name}")

                SwazzlingRulesRegistration(project, smartSwazzlingManager).execute(variant)

                project.logger.debug("Successfully registered swazzling rules tasks for variant=${variant.name}")
            }
        true
    }
}

/**
 * Registers the 'Swazzler' Transformer
 */
@Suppress("UnstableApiUsage")
private fun registerSwazzlerTransformer(
    project: Project,
    androidExtension: AppExtension,
    swazzleExtension: SwazzlerExtension,
    swazzleManifest: SwazzleManifest,
    smartSwazzlingManager: SmartSwazzlingManager,
) {
    project.logger.info("Registering Swazzle transform.")

    // This throws IllegalStateException if no SentryLoggerExtension has been added to the project
    // yet, so that extension must be registered before this runs.
    val sentryHolder = checkNotNull(project.extensions.findByType(SentryLoggerExtension::class.java))

    // The Sentry logger provider is resolved right away, when the transform is constructed, and
    // not when the transform later runs.
    androidExtension.registerTransform(
        SwazzleTransform(
            androidExtension,
            swazzleExtension,
            swazzleManifest,
            smartSwazzlingManager,
            sentryHolder.sentryLogger.get(),
        ),
    )
    project.logger.info("Successfully registered Swazzle transform.")
}

private fun registerBuildListenerForTransform(
    project: Project,
) {
    // Build services are used where the Gradle version supports them; otherwise the older
    // buildFinished callback carries the same IronSource check.
    if (GradleCompatibilityHelper.isBuildServiceSupported()) {
        project.registerKnownIssueBuildService(
            KnownIssuesBuildService.KnownIssueType.IRONSOURCE,
        )
    } else {
        try {
            project.gradle.buildFinished(KnownIssuesAction(IronSourceIssue()))
            // Any failure here is swallowed and only logged.
        } catch (t: Throwable) {
            // If listener registration fails, the build goes on without the known-issue check.
            project.logger.debug("An exception was thrown while registering for buildFinished for known issues")
        }
    }
}
