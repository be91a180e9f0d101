/*
 * Keeps the plugin's per-project state: project-wide settings plus a container of per-variant
 * entries keyed by variant name. Entries are created on demand with maybeCreate by the actions
 * that copy configuration, build id and variant data in, so each name gets one entry whichever
 * action runs first. The entries are read later when tasks are registered.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.ProjectType
import javax.inject.Inject
import org.gradle.api.Named
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * The plugin's own state for the project, filled from the settings of each variant.
 */
abstract class EmbraceExtensionInternal @Inject constructor(objectFactory: ObjectFactory) {
    abstract val projectType: Property<ProjectType>
    abstract val unitySymbolsDir: DirectoryProperty
    abstract val ndkEnabled: Property<Boolean>
    abstract val baseUrl: Property<String>
    /**
     * Gradle instantiates each entry through injection, passing it the name given to maybeCreate
     * or create.
     */
    val variants: NamedDomainObjectContainer<VariantExtension> =
        objectFactory.domainObjectContainer(VariantExtension::class.java)

    /**
     * One variant's entry: its configuration, build id, variant data and output dir.
     */
    abstract class VariantExtension @Inject constructor(private val name: String) : Named {
        abstract val config: Property<VariantConfiguration>
        abstract val buildId: Property<String>
        abstract val variantData: Property<AndroidCompactedVariantData>
        // The directory that receives the variant's generated resources.
        abstract val outputDir: DirectoryProperty

        // The container keys entries by this name.
        override fun getName() = name
    }
}
