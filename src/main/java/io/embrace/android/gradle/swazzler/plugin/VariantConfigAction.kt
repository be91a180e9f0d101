/*
 * Configures one Android application variant per call by wiring it into the state held by its
 * PluginApplyAction. It registers a build id for the variant's name, builds the variant
 * configuration provider and fills EmbraceExtensionInternal through the plugin. It then appends
 * the configuration to the shared list property and immediately runs a new TaskRegistrationAction
 * for the variant.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Action

/**
 * Action that will execute once per variant used in the Android project injecting tasks into Gradle system.
 */
internal class VariantConfigAction(
    private val owner: PluginApplyAction,
    private val variantConfigurationBuilder: VariantConfigurationBuilder,
    private val config: Config,
    private val androidExtension: AppExtension,
) : Action<ApplicationVariant> {

    override fun execute(variant: ApplicationVariant) {
        owner.plugin.logger.info("Configuring variant=${variant.name}")

        owner.plugin.logger.debug("Adding buildId for variant=${variant.name}")
        // Resolves the shared build id provider and adds this variant's name to it. This happens
        // before the provider is handed to configureEmbraceExtensionInternal.
        owner.buildIdProvider.get().addBuildIdFor(variant.name)

        // The result is passed where a Provider<VariantConfiguration> is expected, and the same
        // value is appended to the shared list.
        val variantConfiguration = variantConfigurationBuilder.buildVariantConfiguration(variant)

        owner.plugin.configureEmbraceExtensionInternal(
            variant,
            variantConfiguration,
            owner.buildIdProvider,
            config,
            androidExtension,
            owner.project,
        )

        // Add to list of existing variantConfigs
        GradleCompatibilityHelper.add(owner.variantConfigurationsListProperty, variantConfiguration)

        owner.plugin.logger.debug("About to execute TaskRegistrationAction for variant=${variant.name}")
        // A fresh TaskRegistrationAction is created and executed synchronously for each variant,
        // after the variant's extension and configuration are in place.
        TaskRegistrationAction(androidExtension, owner.project, owner.swazzlerExtension).execute(variant)
        owner.plugin.logger.debug("Successfully executed TaskRegistrationAction for variant=${variant.name}")

        owner.plugin.logger.info("Successfully configured variant=${variant.name}")
    }
}
