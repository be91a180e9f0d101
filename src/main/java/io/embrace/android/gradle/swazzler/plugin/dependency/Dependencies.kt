/*
 * Holds the list of dependency install strategies, each a function of the project and the user's
 * swazzler settings, and installDependencies, which calls every strategy in list order. The single
 * strategy here adds the runtime SDK to the implementation configuration unless the user turned
 * dependency injection off.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project
import wellenia.BuildConfig

private val logger = Logger.newLogger(SwazzlerExtension::class.java)

/**
 * Adds the runtime SDK to `implementation` unless `disableDependencyInjection` is set.
 */
val installStrategies: List<(Project, SwazzlerExtension) -> Unit> = listOf(
    { project, swazzlerExtension ->
        if (swazzlerExtension.disableDependencyInjection.get()) {
            logger.info("Dependency injection is disabled, the Embrace SDK is not added.")
        } else {
            // The SDK version is the plugin's own BuildConfig version, so the plugin and SDK
            // versions stay matched.
            val sdk = "io.embrace:embrace-android-sdk:${BuildConfig.VERSION}"
            // Fails if the project has no implementation configuration.
            project.dependencies.add("implementation", sdk)
            logger.debug("Added dependency $sdk")
        }
    },
)

/**
 * Runs each install strategy on the evaluated project.
 */
fun installDependencies(
    project: Project,
    swazzlerExtension: SwazzlerExtension,
    installStrategies: List<(Project, SwazzlerExtension) -> Unit>,
) = installStrategies.forEach { it(project, swazzlerExtension) }
