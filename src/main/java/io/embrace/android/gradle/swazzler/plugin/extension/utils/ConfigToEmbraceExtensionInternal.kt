/*
 * Copies the config's base URL into the internal extension when run against it.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action

/**
 * Puts the build's base URL in the internal extension.
 */
class ConfigToEmbraceExtensionInternal(private val config: Config) : Action<EmbraceExtensionInternal> {
    override fun execute(extension: EmbraceExtensionInternal) {
        // Replaces any base URL set earlier.
        extension.baseUrl.set(config.baseUrl)
    }
}
