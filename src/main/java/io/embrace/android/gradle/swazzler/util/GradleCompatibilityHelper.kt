/*
 * Picks between Gradle API calls that exist only in some Gradle versions, by comparing the running
 * version, read once when the object loads, against fixed version numbers.
 */
package io.embrace.android.gradle.swazzler.util

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.util.GradleVersion

/**
 * Calls the Gradle API in the form the running Gradle version supports.
 */
object GradleCompatibilityHelper {
    private val current = GradleVersion.current()

    private fun atLeast(version: String) = current >= GradleVersion.version(version)

    @JvmStatic
    fun isGradlePropertyAvailable() = atLeast("6.2")

    @JvmStatic
    fun isBuildServiceSupported() = atLeast("6.1")

    /**
     * Wraps only from Gradle 6.5 up to but not including 7.4: on 7.0 the provider is wrapped,
     * while on 6.4 or 8.0 it comes back unchanged.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun <T> forUseAtConfigurationTime(provider: Provider<T>): Provider<T> =
        if (atLeast("6.5") && !atLeast("7.4")) provider.forUseAtConfigurationTime() else provider

    @JvmStatic
    fun <T, R : Any> map(provider: Provider<T>, providers: ProviderFactory, transform: (T) -> R?): Provider<R> =
        providers.provider { provider.orNull?.let(transform) }

    @JvmStatic
    fun <T> add(listProperty: ListProperty<T>, provider: Provider<out T>) {
        // An absent provider adds nothing: map stays absent, and orElse turns that into an empty
        // list, so addAll gets zero items.
        listProperty.addAll(provider.map { listOf(it) }.orElse(listOf()))
    }
}
