// Stand-in for the Android Gradle plugin's variant API: `androidComponents.onVariants` and
// `Variant.transformClassesWith`, recording each registered class visitor factory for the host.
package com.android.build.api.variant

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope

abstract class AndroidComponentsExtension {
    private val callbacks = mutableListOf<(Variant) -> Unit>()
    val variants = mutableListOf<Variant>()

    fun onVariants(callback: (Variant) -> Unit) {
        callbacks.add(callback)
    }

    fun addVariant(variant: Variant) {
        variants.add(variant)
        callbacks.forEach { it(variant) }
    }
}

class Variant(val name: String) {
    val classVisitorFactories = mutableListOf<Pair<Class<*>, InstrumentationScope>>()

    fun <ParamT : InstrumentationParameters> transformClassesWith(
        classVisitorFactoryImplClass: Class<out AsmClassVisitorFactory<ParamT>>,
        scope: InstrumentationScope,
        instrumentationParamsConfig: (ParamT) -> Unit,
    ) {
        // This stub never calls instrumentationParamsConfig; the Android Gradle plugin calls it to
        // set the factory's parameters.
        classVisitorFactories.add(classVisitorFactoryImplClass to scope)
    }
}
