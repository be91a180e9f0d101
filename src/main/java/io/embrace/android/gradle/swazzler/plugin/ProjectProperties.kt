package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.internal.StartParameterInternal
import org.gradle.api.provider.Provider

/**
 * The following properties can be set from the `gradle.properties` file.
 */

internal const val EMBRACE_LOG_LEVEL = "embrace.logLevel"
internal const val EMBRACE_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi"
internal const val EMBRACE_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope"
internal const val EMBRACE_DISABLE_COLLECT_BUILD_DATA = "embrace.disableCollectBuildData"
internal const val ANDROID_BUILD_CACHE = "android.enableBuildCache"
internal const val GRADLE_CONFIGURATION_CACHE = "org.gradle.unsafe.configuration-cache"
internal const val GRADLE_JVM_ARGS = "org.gradle.jvmargs"
internal const val EMBRACE_TEST_CHECKPOINTS = "embrace.testingCheckpoints"
internal const val EMBRACE_BASE_URL = "embrace.baseUrl"

internal fun Project.getLogLevel(): String? {
    return getProperty(EMBRACE_LOG_LEVEL).orNull
}

internal fun Project.getUseAsmTransformApi(): Boolean {
    val useAsmTransformApi = getProperty(EMBRACE_USE_ASM_TRANSFORM_API).orNull
    // A missing or blank value means the ASM transform API is used; only a case-insensitive
    // "false" turns it off, and any other text counts as true.
    if (useAsmTransformApi.isNullOrBlank()) return true
    return !useAsmTransformApi.equals("false", ignoreCase = true)
}

internal fun Project.getInstrumentationScope(): InstrumentationScope? {
    val instrumentationScope = getProperty(EMBRACE_INSTRUMENTATION_SCOPE).orNull

    return if (instrumentationScope.isNullOrBlank()) {
        null
    } else {
        try {
            // Matching is case-insensitive because the value is upper-cased before lookup, so
            // "all" and "ALL" both resolve to the same scope.
            InstrumentationScope.valueOf(instrumentationScope.toUpperCase())
        } catch (exception: IllegalArgumentException) {
            // An unknown value fails the build with the list of allowed scopes, rather than
            // silently falling back to the default scope.
            throw RuntimeException(
                "Please check that $EMBRACE_INSTRUMENTATION_SCOPE " +
                    "property in gradle.properties file " +
                    "is one of the allowed values from ${InstrumentationScope.values().joinToString()}",
                exception
            )
        }
    }
}

/**
 * Indicates if `embrace.testingCheckpoints` property is set to true.
 */
internal fun Project.isTestCheckpointsEnabled(): Boolean {
    // Only the exact lowercase string "true" enables this; "TRUE" or "yes" leave it off.
    return getProperty(EMBRACE_TEST_CHECKPOINTS).orNull == "true"
}

/**
 * Prevent Embrace from collecting any build data.
 */
internal fun Project.isCollectBuildDataDisabled(): Boolean {
    return getProperty(EMBRACE_DISABLE_COLLECT_BUILD_DATA).orNull == "true"
}

/**
 * @return true if the Gradle build cache is turned on
 */
internal fun Project.isBuildCacheEnabled(): Boolean {
    return gradle.startParameter.isBuildCacheEnabled
}

/**
 * @return true if the AGP build cache is turned on
 */
internal fun Project.isAgpBuildCacheEnabled(): Boolean {
    // The AGP cache counts as on unless the property is exactly "false", so an absent property
    // means enabled.
    return getProperty(ANDROID_BUILD_CACHE).orNull != "false"
}

/**
 * @return true if the Gradle configuration cache is turned on
 */
internal fun Project.isConfigurationCacheEnabled(): Boolean {
    // The cast relies on an internal Gradle type; any failure, including a missing method or a
    // cast error, is reported as the cache being off.
    return try {
        (gradle.startParameter as StartParameterInternal).configurationCache.get()
    } catch (t: Throwable) {
        false
    }
}

/**
 * @return true if Gradle build is running in parallel mode
 */
internal fun Project.isParallelExecutionEnabled(): Boolean {
    return gradle.startParameter.isParallelProjectExecutionEnabled
}

/**
 * @return Gradle JVM arguments
 */
internal fun Project.getJvmArgs(): String {
    // An absent property yields an empty string, never null.
    return getProperty(GRADLE_JVM_ARGS).orNull ?: ""
}

/**
 * @return Base URL to use for Embrace instead of the default
 */
internal fun Project.getBaseUrl(): String? {
    return getProperty(EMBRACE_BASE_URL).orNull
}

internal fun Project.getProperty(propertyName: String): Provider<String> {
    // Where gradleProperty is available the value is read through the provider API; otherwise the
    // project properties map is read lazily inside a provider.
    return if (GradleCompatibilityHelper.isGradlePropertyAvailable()) {
        GradleCompatibilityHelper.forUseAtConfigurationTime(providers.gradleProperty(propertyName))
    } else {
        providers.provider { properties[propertyName] as String? }
    }
}
