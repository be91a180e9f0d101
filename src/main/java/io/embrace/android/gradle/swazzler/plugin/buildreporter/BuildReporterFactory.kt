/*
 * Reports the build's setup once per call. Unless disabled, it schedules a callback after
 * evaluation that reads the variant configurations and their build ids. The callback adds Gradle,
 * JVM, cache and parallel settings plus the OS and Java version, builds a JSON object and posts it
 * through the dependency injection service's HTTP client. Providers are read only inside the
 * callback, so values set while the build script is evaluated are included.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.getJvmArgs
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.json.JSONObject

/**
 * Sends one report of the build's data to the API once the project is evaluated, unless
 * `embrace.disableCollectBuildData` is true. A failed send is logged and the build goes on.
 */
class BuildReporterFactory(
    private val dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
    private val systemWrapper: SystemWrapper,
    private val buildIdProvider: Provider<BuildIdProvider>,
) {
    private val logger = Logger.newLogger(BuildReporterFactory::class.java)

    fun buildReporter(project: Project, variantConfigurations: ListProperty<VariantConfiguration>) {
        // The flag is checked when this is called; when it is true, no callback is registered at
        // all.
        if (project.isCollectBuildDataDisabled()) {
            logger.debug("Collecting build data is disabled")
            return
        }
        project.afterEvaluate { evaluated ->
            try {
                // An unset list gives an empty variants array. org.json skips null map values, so
                // a variant with no app id or no recorded build id has that key left out.
                val variants = variantConfigurations.getOrElse(emptyList()).map {
                    mapOf(
                        "name" to it.variantName,
                        "app_id" to it.appId,
                        "build_id" to buildIdProvider.get().getBuildId(it.variantName),
                    )
                }
                // A build with one variant, release, yields gradle_version, jvm_args, the four
                // cache and parallel flags, os, java_version, and a variants array holding one
                // object named release.
                val report = JSONObject(
                    mapOf(
                        "gradle_version" to evaluated.gradle.gradleVersion,
                        "jvm_args" to evaluated.getJvmArgs(),
                        "build_cache" to evaluated.isBuildCacheEnabled(),
                        "agp_build_cache" to evaluated.isAgpBuildCacheEnabled(),
                        "configuration_cache" to evaluated.isConfigurationCacheEnabled(),
                        "parallel" to evaluated.isParallelExecutionEnabled(),
                        "os" to systemWrapper.getOsName(),
                        "java_version" to systemWrapper.getJavaVersion(),
                        "variants" to variants,
                    ),
                )
                // The response code is only logged; any status counts as sent.
                val code = dependencyInjectionProvider.get().httpClient.postJson("/v1/builds", report.toString())
                logger.debug("Build data sent, response code $code")
            } catch (e: Exception) {
                // Every failure while collecting or sending, including failures reading the
                // providers, ends here as a warning so the build is not stopped.
                logger.warn("Could not send build data: $e")
            }
        }
    }
}
