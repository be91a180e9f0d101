/*
 * Sets up the plugin once the Android application plugin is present. It creates the internal
 * extension and builds the plugin config, then registers a build-wide dependency injection service
 * seeded with the config's base URL. It attaches a configuration action to every application
 * variant, registers swazzling and the build reporter, and defers the remaining work until the
 * project is evaluated. A SwazzlerException propagates unchanged; any other exception goes to the
 * plugin's handler.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.plugins.AppliedPlugin
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * Configures the plugin once the Android application plugin has been applied.
 */
internal class PluginApplyAction(
    val plugin: SwazzlerPlugin,
    val project: Project,
    val swazzlerExtension: SwazzlerExtension,
    val variantConfigurationsListProperty: ListProperty<VariantConfiguration>,
    val buildIdProvider: Provider<BuildIdProvider>,
    private val systemWrapper: SystemWrapper,
) : Action<AppliedPlugin> {

    override fun execute(appliedPlugin: AppliedPlugin) {
        try {
            // Gradle refuses a second extension with the same name, so running this twice on one
            // project fails here and lands in the generic catch.
            project.extensions.create("embraceInternal", EmbraceExtensionInternal::class.java)
            // Throws when the project has no AppExtension; that failure also goes to
            // handlePluginException.
            val androidExtension = project.extensions.getByType(AppExtension::class.java)
            val config = plugin.buildConfig(project)
            // The setup lambda runs only when the service is first registered, so in a
            // multi-project build the service keeps the base URL of the first project to reach
            // this line.
            val dependencyInjectionProvider = project.gradle.sharedServices.registerIfAbsent(
                "embraceDependencyInjectionProvider",
                DependencyInjectionProvider::class.java,
            ) { it.parameters.baseUrl.set(config.baseUrl) }
            val variantConfigurationBuilder = VariantConfigurationBuilder(project.layout.projectDirectory, project.providers)
            // configureEach applies the action to variants that exist now and to any added later.
            androidExtension.applicationVariants.configureEach(
                VariantConfigAction(this, variantConfigurationBuilder, config, androidExtension),
            )
            plugin.registerSwazzling(androidExtension, swazzlerExtension, project, config)
            plugin.initializeBuildReporter(
                project,
                variantConfigurationsListProperty,
                buildIdProvider,
                dependencyInjectionProvider,
                systemWrapper,
            )
            // Work that needs the user's finished build script is run after evaluation.
            project.afterEvaluate(ProjectEvaluatedAction(this))
        } catch (e: SwazzlerException) {
            // Rethrown as is so that the broader catch below does not pass it to
            // handlePluginException.
            throw e
        } catch (e: Exception) {
            plugin.handlePluginException(e)
        }
    }
}
