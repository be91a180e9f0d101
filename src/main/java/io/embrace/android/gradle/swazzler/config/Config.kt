package io.embrace.android.gradle.swazzler.config

/** The API host used when `embrace.baseUrl` is not set. */
const val DEFAULT_BASE_URL = "https://api.example"

/** Suffix added to the name of each method that swazzling renames. */
const val DEFAULT_SWAZZLER_METHOD_SUFFIX = "\$swazzled"

/**
 * The plugin's settings for the whole build.
 */
data class Config(
    val baseUrl: String = DEFAULT_BASE_URL,
    val swazzlerMethodSuffix: String = DEFAULT_SWAZZLER_METHOD_SUFFIX,
)
