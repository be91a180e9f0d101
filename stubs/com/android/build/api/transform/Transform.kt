// Stand-in for the Android Gradle plugin's Transform API: the types SwazzleTransform uses. The host
// (the example, or a test) builds the invocation from folders and jars.
package com.android.build.api.transform

import java.io.File

abstract class Transform {
    abstract fun getName(): String
    abstract fun getInputTypes(): Set<QualifiedContent.ContentType>
    abstract fun getScopes(): MutableSet<QualifiedContent.Scope>
    abstract fun isIncremental(): Boolean
    abstract fun transform(transformInvocation: TransformInvocation)
}

interface QualifiedContent {
    val name: String
    val file: File

    interface ContentType
    enum class DefaultContentType : ContentType { CLASSES, RESOURCES }
    enum class Scope { PROJECT, SUB_PROJECTS, EXTERNAL_LIBRARIES }
}

class JarInput(override val name: String, override val file: File) : QualifiedContent

class DirectoryInput(override val name: String, override val file: File) : QualifiedContent

class TransformInput(val jarInputs: Collection<JarInput>, val directoryInputs: Collection<DirectoryInput>)

class TransformInvocation(val inputs: Collection<TransformInput>, val outputProvider: TransformOutputProvider)

enum class Format { JAR, DIRECTORY }

/** Places each output under one root folder: a jar as `<name>.jar`, a directory as `<name>`. */
class TransformOutputProvider(private val root: File) {
    /**
     * Unlike the Android Gradle plugin's provider, this stub ignores types and scopes.
     */
    fun getContentLocation(name: String, types: Set<QualifiedContent.ContentType>, scopes: Set<QualifiedContent.Scope>, format: Format): File {
        val location = File(root, if (format == Format.JAR) "$name.jar" else name)
        location.parentFile.mkdirs()
        return location
    }
}
