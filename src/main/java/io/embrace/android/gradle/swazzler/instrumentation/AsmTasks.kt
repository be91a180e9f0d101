/*
 * Inserts hook calls at method entry with ASM for the swazzle directives. registerAsmTasks
 * registers the factory on every variant; the Android build then asks it whether a class is
 * instrumentable and, if so, for a visitor placed ahead of the class writer. A class matches when
 * a directive's type is among its superclasses or interfaces. Each non-abstract method that such a
 * class declares and a matching directive lists gets its hooks called with the receiver and
 * arguments before the original code.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective
import io.embrace.android.gradle.swazzler.config.swazzle.swazzleDirectives
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.getInstrumentationScope
import org.gradle.api.Project
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * Registers [SwazzleClassVisitorFactory] on each variant, in the scope `embrace.instrumentationScope` names.
 */
object AsmTasks {
    fun registerAsmTasks(project: Project, @Suppress("UNUSED_PARAMETER") swazzlerExtension: SwazzlerExtension) {
        // Without a configured scope, library classes are instrumented too.
        val scope = project.getInstrumentationScope() ?: InstrumentationScope.ALL
        project.extensions.getByType(AndroidComponentsExtension::class.java).onVariants { variant ->
            variant.transformClassesWith(SwazzleClassVisitorFactory::class.java, scope) {}
        }
    }
}

private val logger = Logger.newLogger(SwazzleClassVisitorFactory::class.java)

/**
 * The type is read from class, else from interface; it throws if neither is present.
 */
private val SwazzleDirective.typeName get() = (directive["class"] ?: directive["interface"]) as String

@Suppress("UNCHECKED_CAST")
private val SwazzleDirective.methods get() = directive["methods"] as List<Map<String, String>>

/**
 * Applies the swazzle directives with ASM: at the start of each method that a class extending or implementing a
 * directive's type declares and the directive names, inserts a call to the method's hook.
 */
abstract class SwazzleClassVisitorFactory : AsmClassVisitorFactory<InstrumentationParameters.None> {

    override fun isInstrumentable(classData: ClassData): Boolean = matching(classData).isNotEmpty()

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val classData = classContext.currentClassData
        val directives = matching(classData)
        return object : ClassVisitor(Opcodes.ASM9, nextClassVisitor) {
            override fun visitMethod(
                access: Int,
                name: String,
                descriptor: String,
                signature: String?,
                exceptions: Array<out String>?,
            ): MethodVisitor? {
                val next = super.visitMethod(access, name, descriptor, signature, exceptions)
                // Each listed rule of each matching directive yields its type, as an internal
                // name, and its hook, so one method can get several calls, in directive order.
                val hooks = directives.flatMap { d ->
                    d.methods.filter { it["name"] == name && it["descriptor"] == descriptor }
                        .map { d.typeName.replace('.', '/') to it.getValue("hook") }
                }
                // Methods that no rule names, abstract methods, and those the next visitor drops
                // pass through unchanged.
                if (next == null || hooks.isEmpty() || access and Opcodes.ACC_ABSTRACT != 0) return next
                logger.debug("Instrumenting ${classData.className}.$name$descriptor")
                val args = Type.getArgumentTypes(descriptor)
                val argDescriptors = descriptor.substring(1, descriptor.indexOf(')'))
                return object : MethodVisitor(Opcodes.ASM9, next) {
                    override fun visitCode() {
                        super.visitCode()
                        hooks.forEach { (type, hook) ->
                            val (owner, method) = hook.split('#')
                            visitVarInsn(Opcodes.ALOAD, 0)
                            var index = 1
                            // Slot 0 is the receiver, so arguments start at 1 and longs and
                            // doubles take two slots; getOpcode picks the matching load.
                            args.forEach { visitVarInsn(it.getOpcode(Opcodes.ILOAD), index); index += it.size }
                            // The hook descriptor prefixes the directive's type and returns void;
                            // e.g. onClick (Landroid/view/View;)V calls
                            // (Landroid/view/View$OnClickListener;Landroid/view/View;)V.
                            visitMethodInsn(Opcodes.INVOKESTATIC, owner.replace('.', '/'), method, "(L$type;$argDescriptors)V", false)
                        }
                    }

                    // The stack must hold the receiver plus every argument at once; e.g.
                    // onPageStarted needs 1 + 3 = 4.
                    override fun visitMaxs(maxStack: Int, maxLocals: Int) =
                        super.visitMaxs(maxOf(maxStack, 1 + args.sumOf { it.size }), maxLocals)
                }
            }
        }
    }

    private fun matching(classData: ClassData) =
        swazzleDirectives.filter { it.typeName in classData.superClasses || it.typeName in classData.interfaces }
}
