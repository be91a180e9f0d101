package io.embrace.android.gradle.swazzler.di

import java.net.HttpURLConnection
import java.net.URL
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Shared by the whole build: holds the one HTTP client for the API at the base URL.
 */
abstract class DependencyInjectionProvider : BuildService<DependencyInjectionProvider.Params> {

    interface Params : BuildServiceParameters {
        val baseUrl: Property<String>
    }

    /**
     * Built on first use, once per service instance; baseUrl must be set by then or get throws.
     */
    val httpClient by lazy { HttpClient(parameters.baseUrl.get()) }

    /**
     * Posts JSON bodies to paths under the base URL.
     */
    class HttpClient(private val baseUrl: String) {
        /** Returns the response code; throws when the request can't be made. */
        fun postJson(path: String, body: String): Int {
            // Trailing slashes are trimmed, so the path should start with '/': "h/" plus "/x"
            // gives "h/x".
            val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                // Both limits are 10 seconds, so a stalled server fails the call instead of
                // hanging the build.
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes as UTF-8.
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Non-2xx codes are returned, not thrown.
                return connection.responseCode
            } finally {
                connection.disconnect()
            }
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
