/*
 * Connects a variant's entry in the internal extension to the provider of its configuration.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Puts the variant's configuration in its entry of the internal extension.
 */
class VariantConfigurationToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    @Suppress("UNUSED_PARAMETER") objectFactory: ObjectFactory,
    @Suppress("UNUSED_PARAMETER") providerFactory: ProviderFactory,
) : Action<EmbraceExtensionInternal> {
    override fun execute(extension: EmbraceExtensionInternal) {
        // maybeCreate reuses an entry made by another action for the same name. Setting a provider
        // keeps the link lazy, so the configuration is computed only when the property is read; a
        // later call replaces the earlier provider.
        extension.variants.maybeCreate(variantName).config.set(variantConfigurationProvider)
    }
}
