// Stand-in for the Android Gradle plugin (on no registry here): the `com.android.application`
// plugin and its `android` extension, with only the members the swazzler plugin calls.
package com.android.build.gradle

import com.android.build.api.transform.Transform
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.api.ApplicationVariant
import java.io.File
import javax.inject.Inject
import org.gradle.api.DomainObjectSet
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.model.ObjectFactory

/** Registers `android` and `androidComponents`; after evaluation adds the variants debug and release. */
class AppPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val android = project.extensions.create("android", AppExtension::class.java)
        val components = project.extensions.create("androidComponents", AndroidComponentsExtension::class.java)
        project.configurations.maybeCreate("implementation")
        project.afterEvaluate {
            for (name in listOf("debug", "release")) {
                android.applicationVariants.add(ApplicationVariant(name, "", ApplicationVariant.BuildType(name), "1.0", 1))
                components.addVariant(Variant(name))
            }
        }
    }
}

/** The `android { }` block. */
abstract class AppExtension @Inject constructor(objects: ObjectFactory) {
    val applicationVariants: DomainObjectSet<ApplicationVariant> = objects.domainObjectSet(ApplicationVariant::class.java)
    val transforms = mutableListOf<Transform>()
    var bootClasspath: List<File> = emptyList()
    val externalNativeBuild = ExternalNativeBuild()

    /**
     * Unlike the Android Gradle plugin, which runs registered transforms in the build, this stub
     * only records them.
     */
    fun registerTransform(transform: Transform) {
        transforms.add(transform)
    }

    class ExternalNativeBuild {
        val cmake = NativeBuildPath()
        val ndkBuild = NativeBuildPath()
    }

    class NativeBuildPath {
        var path: File? = null
    }
}
