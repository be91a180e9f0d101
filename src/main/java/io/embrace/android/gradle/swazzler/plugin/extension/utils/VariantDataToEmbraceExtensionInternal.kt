/*
 * Stores a variant's compacted data and its resource output directory in the variant's entry of
 * the internal extension.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.Action
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory

/**
 * Puts the variant's data and its generated resources dir in its entry of the internal extension.
 */
class VariantDataToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantData: AndroidCompactedVariantData,
    private val buildDirectory: DirectoryProperty,
    @Suppress("UNUSED_PARAMETER") objectFactory: ObjectFactory,
) : Action<EmbraceExtensionInternal> {
    override fun execute(extension: EmbraceExtensionInternal) {
        val variant = extension.variants.maybeCreate(variantName)
        variant.variantData.set(variantData)
        // Resolved against the build directory, so for variant freeDebug with the default build
        // directory it is build/generated/embrace/res/freeDebug. It moves if the build directory
        // changes, and the resource generation task writes there.
        variant.outputDir.set(buildDirectory.dir("generated/embrace/res/$variantName"))
    }
}
