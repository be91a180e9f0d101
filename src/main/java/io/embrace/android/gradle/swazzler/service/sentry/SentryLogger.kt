/*
 * Reports a plugin failure to Sentry unless disabled. It initializes Sentry on first use in the
 * process, then captures the throwable in a scope tagged with the OS and with each variant's app
 * id and build id, and flushes. The variant list and build ids are read only at send time, so they
 * reflect whatever was set by then. Any error while reporting is logged at debug level and
 * dropped.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import io.sentry.Sentry
import org.gradle.api.provider.Provider

/**
 * Sends the plugin's failures to Sentry, tagged with the variants' app ids and build ids. Does
 * nothing when collecting build data is disabled.
 */
class SentryLogger(
    private val disabled: Boolean,
    private val systemWrapper: SystemWrapper,
    private val variantConfigurations: Provider<List<VariantConfiguration>>,
    private val buildIdProvider: Provider<BuildIdProvider>,
) {
    private val logger = Logger.newLogger(SentryLogger::class.java)

    fun sendException(throwable: Throwable) {
        if (disabled) return
        try {
            initialize()
            // The tags go on a scope used only for this capture.
            Sentry.withScope { scope ->
                scope.setTag("os", systemWrapper.getOsName())
                variantConfigurations.getOrElse(emptyList()).forEach {
                    // For variant release the tags are app_id.release and build_id.release;
                    // missing values become empty strings.
                    scope.setTag("app_id.${it.variantName}", it.appId ?: "")
                    scope.setTag("build_id.${it.variantName}", buildIdProvider.get().getBuildId(it.variantName) ?: "")
                }
                Sentry.captureException(throwable)
            }
            // Waits up to five seconds so the event can be sent before the build process ends.
            Sentry.flush(FLUSH_TIMEOUT_MS)
        } catch (e: Exception) {
            // Reporting failures are swallowed so they never hide the exception being reported.
            logger.debug("Could not send the exception to Sentry", e)
        }
    }

    private companion object {
        const val FLUSH_TIMEOUT_MS = 5000L

        /**
         * Synchronized so that concurrent callers initialize Sentry only once.
         */
        @Synchronized
        fun initialize() {
            // Skipped when Sentry is already enabled in this JVM, for example by an earlier call.
            if (!Sentry.isEnabled()) Sentry.init(SentryConfiguration)
        }
    }
}
