/*
 * Derives, for one variant, the Embrace internal extension's project type, Unity symbols directory
 * and NDK flag as lazy Gradle providers. A single provider first finds the symbols directory and
 * then detects the project type from it, and both extension properties are mapped from that pair.
 * The NDK flag prefers an explicit value from the variant configuration. Otherwise it asks the
 * smart defaults, using the resolved project type, so it reads the project type only when the flag
 * itself is queried.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Fills the internal extension's project type, Unity symbols directory and NDK flag
 * from the variant configuration, falling back to smart defaults.
 */
class SmartConfigurationToEmbraceExtensionInternal(
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    private val variantInfo: AndroidCompactedVariantData,
    private val androidExtension: AppExtension,
    private val project: Project,
    private val sentryLogger: SentryLogger,
) : Action<EmbraceExtensionInternal> {
    override fun execute(extension: EmbraceExtensionInternal) {
        // Provides the Unity symbols directory together with the project type derived from it.
        val symbolsProjectTypePairProvider = project.provider {
            // A missing variant configuration gives a null Unity configuration here instead of
            // failing.
            val unityConfig = if (variantConfigurationProvider.isPresent) variantConfigurationProvider.get().unityConfig else null
            // When the current project has a parent, the parent's directory is passed as the named
            // project, while the Unity scripting project is always the current project's
            // directory; a root project fills both roles.
            val realProject = project.parent ?: project
            val symbolsDir = UnitySymbolFilesManager
                .of(sentryLogger)
                .getSymbolsDir(
                    namedProject = realProject.layout.projectDirectory,
                    unityScriptingProject = project.layout.projectDirectory,
                    variantInfo = variantInfo,
                    unityConfiguration = unityConfig,
                )
            // The project type is detected from the symbols directory, so this step must come
            // after the lookup above.
            val projectType = ProjectTypeVerifier.getProjectType(
                rulesFilesFolderProvider = symbolsDir,
                androidExtension = androidExtension,
            )
            Pair(symbolsDir, projectType)
        }

        extension.projectType.set(
            GradleCompatibilityHelper.map(
                symbolsProjectTypePairProvider, project.providers, { it.second },
            ),
        )
        extension.unitySymbolsDir.set(
            GradleCompatibilityHelper.map(
                symbolsProjectTypePairProvider, project.providers, { it.first },
            ),
        )

        extension.ndkEnabled.set(
            project.provider {
                // Only a null value falls through to the smart default, so an explicit false from
                // the variant configuration is kept just like true.
                if (variantConfigurationProvider.isPresent && variantConfigurationProvider.get().ndkEnabled != null) {
                    val customerNdkEnabled = variantConfigurationProvider.get().ndkEnabled
                    logger.debug("Ndk enabled has been set by the customer. NdkEnabled=$customerNdkEnabled")
                    customerNdkEnabled
                } else {
                    logger.debug("Ndk enabled has not been set by the customer. We will automatically decide if ndk is enabled.")
                    // Calling get here resolves the project type provider set above, so the
                    // symbols lookup and project type detection run as part of resolving the NDK
                    // flag.
                    val ndkEnabled = SmartDefaultsProvider.getNdkEnabledSmartDefault(extension.projectType.get())
                    logger.debug("Automatic ndkEnabled=$ndkEnabled")
                    ndkEnabled
                }
            },
        )
    }

    private val logger: Logger<Any> =
        Logger.newLogger(SmartConfigurationToEmbraceExtensionInternal::class.java)
}
