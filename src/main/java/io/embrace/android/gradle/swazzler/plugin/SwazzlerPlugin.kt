/*
 * Sets the plugin up on a Gradle project. apply creates the "swazzler" extension, an empty list
 * property of variant configurations, one build id provider, a Sentry logger and test checkpoints.
 * It then defers all Android-specific work until the "com.android.application" plugin is present,
 * handing those shared objects to a PluginApplyAction. ProjectEvaluatedAction calls back into
 * onProjectEvaluated, and VariantConfigAction calls configureEmbraceExtensionInternal for each
 * variant. Errors passed to handlePluginException are wrapped, reported through sentryLogger and
 * rethrown, so apply must have run before any of these callbacks.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.instrumentation.AsmTasks
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.buildBuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterFactory
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.dependency.installStrategies
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.BuildIdToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ConfigToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.SmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantDataToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.rules.registerOldTransformTasks
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SetupExecutionPhaseSentryLogger
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.DeprecationsVerificator
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * SwazzlerPlugin is the entry point for the Gradle plugin configuration. Once the Android application plugin
 * has been applied, it configures the variants and registers the tasks needed for instrumentation.
 **/
public class SwazzlerPlugin : Plugin<Project> {

    /**
     * Internal so that VariantConfigAction can log through owner.plugin.logger instead of creating
     * its own logger.
     */
    internal val logger = Logger.newLogger(SwazzlerPlugin::class.java)

    /**
     * Assigned only inside apply; handlePluginException and the smart-configuration step read it,
     * so calling them before apply fails with Kotlin's uninitialized lateinit error.
     */
    private lateinit var sentryLogger: SentryLogger
    /**
     * Assigned and started in apply; internal so other plugin code can report further checkpoints
     * on the same instance.
     */
    internal lateinit var testCheckpoints: SwazzlerTestCheckPoints

    /**
     * Method that will receive a Project object from the Gradle application that will apply this plugin.
     *
     * @param project a Project instance
     */
    @Suppress("LongMethod")
    override fun apply(project: Project) {
        // Make sure no deprecated properties are configured
        DeprecationsVerificator.verifySwazzlerJsonConfiguration(project.layout.projectDirectory)

        // One SystemWrapper instance is shared by the Sentry logger setup and the
        // PluginApplyAction.
        val systemWrapper = SystemWrapper()
        val swazzlerExtension = project.extensions.create("swazzler", SwazzlerExtension::class.java, project)
        logger.debug("Swazzler extension successfully created")
        // The empty-list convention makes the property resolve to an empty list rather than being
        // absent. VariantConfigAction later appends one entry per configured variant, and the
        // Sentry logger receives this same property instance.
        val variantConfigurationsProperty = project.objects
            .listProperty(VariantConfiguration::class.java).convention(listOf())
        // Created once per project, so every variant shares one provider; VariantConfigAction
        // registers each variant's build id on it.
        val buildIdProvider = initializeBuildIdProvider(project)
        // The setup object is invoked directly as a function. It receives the still-empty variant
        // list property and the build id provider, which are filled in later as variants are
        // configured.
        sentryLogger = SetupExecutionPhaseSentryLogger()(
            project,
            systemWrapper,
            variantConfigurationsProperty,
            buildIdProvider,
        )
        // Checkpoints are rooted at the root project's directory, not this project's, and are
        // enabled or disabled by project.isTestCheckpointsEnabled().
        testCheckpoints = SetupTestCheckpoints()(project, project.rootProject.layout.projectDirectory, project.isTestCheckpointsEnabled())
        testCheckpoints.started()

        // The level comes from project settings and is applied through Logger's static setter.
        Logger.setEmbraceLogLevel(project.getLogLevel())
        logger.info(
            "Embrace plugin entry point for project=${project.name}. " +
                "Will not configure until android application plugin has been applied.",
        )

        // Configure the plugin once the android application plugin has been applied. The configuration
        // should be done after the application of the 'com.android.application' artifact has
        // occurred.
        project.pluginManager.withPlugin(
            "com.android.application",
            PluginApplyAction(
                this,
                project,
                swazzlerExtension,
                variantConfigurationsProperty,
                buildIdProvider,
                systemWrapper,
            ),
        )
    }

    /**
     * Invoked by ProjectEvaluatedAction once evaluation completes. Any Exception thrown while
     * installing dependencies is rethrown as a SwazzlerException by handlePluginException, so the
     * failure still stops the build.
     */
    internal fun onProjectEvaluated(evaluatedProject: Project, swazzlerExtension: SwazzlerExtension) {
        try {
            logger.info("Project=${evaluatedProject.name} has been evaluated, Embrace.io tasks will try to get registered.")
            registerDependencyManager(evaluatedProject, swazzlerExtension)
            logger.info("Successfully configured Embrace.io swazzler plugin.")
        } catch (exception: Exception) {
            handlePluginException(exception)
        }
    }

    /**
     * Runs five configure actions against the project's EmbraceExtensionInternal, in the listed
     * order. All except the Config step receive the variant's data or providers; the Config step
     * gets only the shared Config.
     */
    internal fun configureEmbraceExtensionInternal(
        variant: ApplicationVariant,
        variantConfigurationProvider: Provider<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        config: Config,
        androidExtension: AppExtension,
        project: Project,
    ) {
        with(project.extensions) {
            // Computed once and shared by the variant-data step and the smart-configuration step.
            val variantInfo = AndroidCompactedVariantData.from(variant)

            configure(
                EmbraceExtensionInternal::class.java,
                VariantConfigurationToEmbraceExtensionInternal(
                    variantName = variant.name,
                    variantConfigurationProvider = variantConfigurationProvider,
                    objectFactory = project.objects,
                    providerFactory = project.providers,
                ),
            )
            configure(
                EmbraceExtensionInternal::class.java,
                VariantDataToEmbraceExtensionInternal(
                    variantName = variant.name,
                    variantData = variantInfo,
                    buildDirectory = project.layout.buildDirectory,
                    objectFactory = project.objects,
                ),
            )
            // The build id is passed as a provider, so it is not resolved at this point.
            configure(
                EmbraceExtensionInternal::class.java,
                BuildIdToEmbraceExtensionInternal(
                    variantName = variant.name,
                    buildIdProvider = buildIdProvider,
                    objectFactory = project.objects,
                    providerFactory = project.providers,
                ),
            )
            configure(
                EmbraceExtensionInternal::class.java,
                ConfigToEmbraceExtensionInternal(config),
            )
            // This step needs sentryLogger, so it depends on apply having already assigned it.
            configure(
                EmbraceExtensionInternal::class.java,
                SmartConfigurationToEmbraceExtensionInternal(
                    variantConfigurationProvider,
                    variantInfo,
                    androidExtension,
                    project,
                    sentryLogger,
                ),
            )
        }
    }

    /**
     * Registers exactly one instrumentation path. AsmCompatibilityHelper.shouldUseASM(project)
     * chooses between the two. Only the Transform API path uses androidExtension and config; the
     * ASM path needs just the project and the swazzler extension.
     */
    internal fun registerSwazzling(
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension,
        project: Project,
        config: Config,
    ) {
        if (AsmCompatibilityHelper.shouldUseASM(project)) {
            logger.info("Using ObjectWeb ASM API for Swazzling")
            AsmTasks.registerAsmTasks(project, swazzlerExtension)
            logger.debug("Successfully registered ObjectWeb ASM API")
        } else {
            logger.info("Using Transform API for Swazzling")
            registerOldTransformTasks(
                project = project,
                androidExtension = androidExtension,
                swazzlerExtension = swazzlerExtension,
                config = config,
            )
            logger.debug("Successfully registered Old Transform API")
        }
    }

    /**
     * Any Exception raised while building the reporter is routed through handlePluginException, so
     * it is reported and rethrown rather than swallowed.
     */
    internal fun initializeBuildReporter(
        project: Project,
        variantConfigurationsProperty: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        systemWrapper: SystemWrapper,
    ) {
        try {
            BuildReporterFactory(dependencyInjectionProvider, systemWrapper, buildIdProvider).buildReporter(
                project,
                variantConfigurationsProperty,
            )
        } catch (exception: Exception) {
            handlePluginException(exception)
        }
    }

    private fun initializeBuildIdProvider(project: Project): Provider<BuildIdProvider> {
        logger.debug("Creating build id provider that will be used for all tasks")
        val buildIdProvider = buildBuildIdProvider(project)
        logger.debug("Successfully created build id provider")
        return buildIdProvider
    }

    /**
     * Never returns normally. It keeps the original exception as the cause, sends the wrapper to
     * Sentry first, then throws that same wrapper.
     */
    internal fun handlePluginException(e: Exception) {
        val exception = SwazzlerException("An exception was thrown while configuring SwazzlerPlugin.", e)
        sentryLogger.sendException(exception)
        throw exception
    }

    /**
     * A null or blank base URL, such as "" or "   ", gives the default Config(). Any other value,
     * for example a non-empty host string, is passed as Config(baseUrl = thatValue), with all
     * other fields left at their defaults.
     */
    internal fun buildConfig(project: Project): Config {
        logger.debug("Initializing config")
        val baseUrl = project.getBaseUrl()
        return if (baseUrl.isNullOrBlank()) {
            Config()
        } else {
            logger.debug("Replacing host with:$baseUrl")
            Config(baseUrl = baseUrl)
        }
    }

    /**
     * Passes the package-level installStrategies list, so the strategies in that list decide what
     * gets installed.
     */
    private fun registerDependencyManager(project: Project, swazzlerExtension: SwazzlerExtension) {
        logger.info("Will use new dependencies installer")
        installDependencies(
            project,
            swazzlerExtension,
            installStrategies,
        )
    }
}
