package io.embrace.android.gradle.swazzler.config

/**
 * One variant's settings, read from its embrace-config.json.
 */
data class VariantConfiguration(
    val variantName: String,
    val appId: String?,
    val apiToken: String?,
    val ndkEnabled: Boolean?,
    val unityConfig: UnityConfig?,
)

/**
 * The `unity` block of embrace-config.json.
 */
data class UnityConfig(val symbolsArchiveName: String?)
