/*
 * Builds a lazy provider of one variant's configuration from a JSON file, which is read only when
 * the provider is queried.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.config.UnityConfig
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.json.JSONObject

/**
 * Reads a variant's settings from `src/<variant>/embrace-config.json`, else from
 * `src/main/embrace-config.json`. With neither file the provider is empty.
 */
class VariantConfigurationBuilder(private val projectDir: Directory, private val providers: ProviderFactory) {

    fun buildVariantConfiguration(variant: ApplicationVariant): Provider<VariantConfiguration> = providers.provider {
        // The variant's own file wins; e.g. for debug, the file under src/debug is used, else the
        // one under src/main.
        listOf(variant.name, "main")
            .map { projectDir.file("src/$it/embrace-config.json").asFile }
            .firstOrNull { it.isFile }
            ?.let { file ->
                val json = JSONObject(file.readText())
                // Absent keys become null: strings through optString with a null fallback,
                // ndk_enabled only when present, and unity only when it is an object.
                VariantConfiguration(
                    variantName = variant.name,
                    appId = json.optString("app_id", null),
                    apiToken = json.optString("api_token", null),
                    ndkEnabled = if (json.has("ndk_enabled")) json.getBoolean("ndk_enabled") else null,
                    unityConfig = json.optJSONObject("unity")?.let { UnityConfig(it.optString("symbols_archive_name", null)) },
                )
            }
    }
}
