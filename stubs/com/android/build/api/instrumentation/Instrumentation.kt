// Stand-in for the Android Gradle plugin's ASM instrumentation API: the types the plugin's class
// visitor factory uses. The host (the example, or a test) implements ClassContext and ClassData.
package com.android.build.api.instrumentation

import java.io.Serializable
import org.objectweb.asm.ClassVisitor

enum class InstrumentationScope { ALL, PROJECT }

interface InstrumentationParameters : Serializable {
    interface None : InstrumentationParameters
}

interface ClassData {
    val className: String
    val interfaces: List<String>
    val superClasses: List<String>
}

interface ClassContext {
    val currentClassData: ClassData
    fun loadClassData(className: String): ClassData?
}

interface AsmClassVisitorFactory<ParametersT : InstrumentationParameters> : Serializable {
    fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor
    fun isInstrumentable(classData: ClassData): Boolean
}
