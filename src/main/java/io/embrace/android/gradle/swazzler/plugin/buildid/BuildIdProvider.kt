/*
 * A build service that maps variant names to build ids in a concurrent map. addBuildIdFor replaces
 * any earlier id for the variant, and getBuildId returns null for a variant never added.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Shared by the whole build: gives each variant a new random build id.
 */
abstract class BuildIdProvider : BuildService<BuildServiceParameters.None> {
    private val buildIds = ConcurrentHashMap<String, String>()

    fun addBuildIdFor(variantName: String) {
        // A random UUID with its four dashes removed and upper-cased gives 32 hexadecimal
        // characters.
        buildIds[variantName] = UUID.randomUUID().toString().replace("-", "").uppercase()
    }

    fun getBuildId(variantName: String): String? = buildIds[variantName]
}

/**
 * Later calls get the already registered instance, so all projects share one map.
 */
fun buildBuildIdProvider(project: Project): Provider<BuildIdProvider> =
    project.gradle.sharedServices.registerIfAbsent("embraceBuildIdProvider", BuildIdProvider::class.java) {}
