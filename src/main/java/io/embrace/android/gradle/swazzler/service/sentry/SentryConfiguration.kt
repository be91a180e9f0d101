/*
 * Sets the Sentry options used at startup, pointing events at one fixed endpoint and tagging them
 * with the build's environment and version.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.sentry.Sentry.OptionsConfiguration
import io.sentry.SentryOptions
import wellenia.BuildConfig

object SentryConfiguration : OptionsConfiguration<SentryOptions> {
    override fun configure(options: SentryOptions) {
        options.dsn = "https://SENTRY_PUBLIC_KEY_PLACEHOLDER@ingest.example/41"
        options.addInAppInclude("io.embrace")
        options.environment = BuildConfig.ENV
        options.flushTimeoutMillis = 5000L
        options.release = BuildConfig.VERSION
        // A rate of 1.0 traces every transaction.
        options.tracesSampleRate = 1.0
    }
}
