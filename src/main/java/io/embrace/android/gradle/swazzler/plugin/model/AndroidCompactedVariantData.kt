/*
 * A serializable copy of five fields of an Android application variant, built by from() so the
 * plugin can keep them without holding the variant itself.
 */
package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.gradle.api.ApplicationVariant
import java.io.Serializable

/**
 * The parts of an Android variant the plugin keeps.
 */
data class AndroidCompactedVariantData(
    val name: String,
    val flavorName: String,
    val buildTypeName: String,
    val versionName: String?,
    val versionCode: Int,
) : Serializable {
    companion object {
        /**
         * Reads the values when called, so later changes to the variant are not reflected.
         */
        fun from(variant: ApplicationVariant) = AndroidCompactedVariantData(
            variant.name,
            variant.flavorName,
            variant.buildType.name,
            variant.versionName,
            variant.versionCode,
        )
    }
}
