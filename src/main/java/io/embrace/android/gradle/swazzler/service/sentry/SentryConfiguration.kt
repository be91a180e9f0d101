package io.embrace.android.gradle.swazzler.service.sentry

import io.sentry.Sentry.OptionsConfiguration
import io.sentry.SentryOptions

object SentryConfiguration : OptionsConfiguration<SentryOptions> {
    override fun configure(options: SentryOptions) {
        options.dsn = "https://SENTRY_PUBLIC_KEY_PLACEHOLDER@ingest.example/41"
        // Frames from io.embrace packages are marked in-app in reported stack traces.
        options.addInAppInclude("io.embrace")
        options.environment = "prod"
        options.flushTimeoutMillis = 5000L
        options.release = "5.15.3"
        // A rate of 1.0 samples every transaction.
        options.tracesSampleRate = 1.0
    }
}
