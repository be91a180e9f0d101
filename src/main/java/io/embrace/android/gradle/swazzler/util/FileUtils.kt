package io.embrace.android.gradle.swazzler.util

import java.io.File

/**
 * Class file name helpers. An encoded name is the marker plus the hex of the simple name's UTF-8
 * bytes, so names that differ only in case stay apart on case-insensitive file systems.
 */
object FileUtils {

    private const val CLASS_SUFFIX = ".class"
    private const val ENCODED_PREFIX = "embrace_"

    @JvmStatic
    fun isClassFile(name: String): Boolean = name.endsWith(CLASS_SUFFIX)

    /** Encodes the file name part of [path] only; the result still ends with `.class`. */
    @JvmStatic
    fun encodeFileName(path: String): String {
        // Both separators count, so jar entry paths and OS paths work; a bare name gives start 0.
        val start = path.lastIndexOfAny(charArrayOf('/', File.separatorChar)) + 1
        // For a/Foo.class: Foo is bytes 46 6f 6f, so the result is a/embrace_466f6f.class.
        val hex = path.substring(start).removeSuffix(CLASS_SUFFIX).toByteArray(Charsets.UTF_8)
            .joinToString("") { "%02x".format(it) }
        return path.substring(0, start) + ENCODED_PREFIX + hex + CLASS_SUFFIX
    }

    /**
     * Only the part after the last separator is checked, where encodeFileName put the prefix.
     */
    @JvmStatic
    fun isEncodedClassFile(name: String): Boolean =
        isClassFile(name) && name.substringAfterLast('/').substringAfterLast(File.separatorChar).startsWith(ENCODED_PREFIX)
}
