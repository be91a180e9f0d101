/*
 * Matches classes against the manifest's class and interface directives by walking the superclass
 * chain in the Javassist pool, then rewrites the matching methods. A caller asks which directives
 * apply and passes each one, with the class, to swazzleClass; onPreSwazzleClass only logs. The
 * walk stops at the first superclass the pool cannot resolve.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.BaseDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;

/**
 * Finds the directives that apply to a class and rewrites its methods to call their hooks first.
 */
public class Swazzler {

    private static final Logger<Object> logger = Logger.newLogger(Swazzler.class);

    final SwazzleManifest manifest;
    final ClassPool classPool;

    public Swazzler(SwazzleManifest manifest, ClassPool classPool) {
        this.manifest = manifest;
        this.classPool = classPool;
    }

    /**
     * Only superclasses are checked, not the class itself, nearest first; each matching name gives
     * one directive, in that order.
     */
    public List<ClassDirective> getClassDirectives(CtClass clazz) {
        final Set<String> names = new LinkedHashSet<>();
        superclasses(clazz, names, null);
        return find(names, manifest.getClasses());
    }

    /**
     * Interfaces declared on the class or on any superclass the pool resolves are checked;
     * interfaces that those interfaces extend are not followed.
     */
    public List<InterfaceDirective> getInterfaceDirectives(CtClass clazz) {
        final Set<String> names = new LinkedHashSet<>();
        superclasses(clazz, null, names);
        return find(names, manifest.getInterfaces());
    }

    /**
     * Walks up from the class while the pool holds the superclass, collecting superclass names and
     * the interfaces declared along the way.
     */
    private void superclasses(CtClass clazz, Set<String> superNames, Set<String> interfaceNames) {
        for (CtClass c = clazz; c != null; ) {
            if (interfaceNames != null) {
                interfaceNames.addAll(Arrays.asList(c.getClassFile2().getInterfaces()));
            }
            final String superName = c.getClassFile2().getSuperclass();
            // A null superclass name ends the walk; an unresolvable superclass ends it one step
            // later, after its name is recorded.
            if (superName == null) {
                break;
            }
            if (superNames != null) {
                superNames.add(superName);
            }
            c = classPool.getOrNull(superName);
        }
    }

    private static <T> List<T> find(Set<String> names, Map<String, T> directives) {
        final List<T> found = new ArrayList<>();
        for (String name : names) {
            if (directives.containsKey(name)) {
                found.add(directives.get(name));
            }
        }
        return found;
    }

    public void onPreSwazzleClass(CtClass clazz) {
        logger.debug("Swazzling class " + clazz.getName(), null);
    }

    /**
     * Renames each matching method the class declares with a body to name + method suffix, and adds
     * one under the original name that calls the hook with the receiver and arguments, then the renamed one.
     */
    public void swazzleClass(CtClass clazz, BaseDirective directive) throws CannotCompileException {
        final String suffix = directive.getManifest().getMethodSuffix();
        for (BaseDirective.MethodRule rule : directive.getMethods()) {
            for (CtMethod method : clazz.getDeclaredMethods()) {
                // Abstract, native and static methods are skipped, since they lack a receiver or a
                // body to wrap.
                if (!method.getName().equals(rule.name) || !method.getSignature().equals(rule.descriptor)
                        || (method.getModifiers() & (Modifier.ABSTRACT | Modifier.NATIVE | Modifier.STATIC)) != 0) {
                    continue;
                }
                // The copy keeps the original signature and body; renaming the original lets the
                // copy take over the old name for every caller.
                final CtMethod wrapper = CtNewMethod.copy(method, clazz, null);
                method.setName(rule.name + suffix);
                // In Javassist source, $0 is the receiver and $$ is all the arguments, and
                // method.getName() already gives the renamed name; e.g. onClick becomes a call to
                // hook(this, args) and then to onClick plus the suffix (args), with return
                // prefixed unless the descriptor returns void.
                wrapper.setBody("{ " + rule.hookClass + "." + rule.hookMethod + "($0, $$); "
                        + (rule.descriptor.endsWith(")V") ? "" : "return ") + method.getName() + "($$); }");
                clazz.addMethod(wrapper);
            }
        }
    }
}
