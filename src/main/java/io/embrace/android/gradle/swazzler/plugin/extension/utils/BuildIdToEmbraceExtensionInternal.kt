/*
 * Links a variant's entry in the internal extension to the build id service without reading the id
 * yet.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Puts the variant's build id in its entry of the internal extension.
 */
class BuildIdToEmbraceExtensionInternal(
    private val variantName: String,
    private val buildIdProvider: Provider<BuildIdProvider>,
    @Suppress("UNUSED_PARAMETER") objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory,
) : Action<EmbraceExtensionInternal> {
    override fun execute(extension: EmbraceExtensionInternal) {
        // The provider calls getBuildId only when the property is read, so an id added after this
        // runs is still seen. If no id was added, the null result leaves the property without a
        // value.
        extension.variants.maybeCreate(variantName).buildId.set(
            providerFactory.provider { buildIdProvider.get().getBuildId(variantName) },
        )
    }
}
