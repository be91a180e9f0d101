/*
 * Parses one manifest directive map into a target name and method rules, throwing
 * SwazzleManifestException at the first invalid entry. Subclasses pass the key that holds the
 * name; the methods value must be a List of maps, each turned into a MethodRule.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A parsed directive: the name of the class or interface it targets and the rules for its methods.
 */
public abstract class BaseDirective {

    final SwazzleManifest manifest;
    final String name;
    /**
     * Rules keep manifest order, and getMethods hands out this list itself.
     */
    final List<MethodRule> methods = new ArrayList<>();

    BaseDirective(SwazzleManifest manifest, Map<String, Object> directive, String key) throws SwazzleManifestException {
        this.manifest = manifest;
        this.name = string(directive, key);
        // An empty methods list is accepted and gives a directive with no rules.
        if (!(directive.get("methods") instanceof List)) {
            throw new SwazzleManifestException("Directive " + name + " has no methods.");
        }
        for (Object method : (List<?>) directive.get("methods")) {
            if (!(method instanceof Map)) {
                throw new SwazzleManifestException("Directive " + name + " has a malformed method: " + method);
            }
            methods.add(new MethodRule((Map<?, ?>) method));
        }
    }

    private static String string(Map<?, ?> map, String key) throws SwazzleManifestException {
        final Object value = map.get(key);
        // Non-string and empty values both count as missing.
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new SwazzleManifestException("Missing " + key + " in " + map);
        }
        return (String) value;
    }

    public String getName() {
        return name;
    }

    public SwazzleManifest getManifest() {
        return manifest;
    }

    public List<MethodRule> getMethods() {
        return methods;
    }

    @Override
    public String toString() {
        return String.format("{name=%s, methods=%s}", name, methods);
    }

    /**
     * One method to swazzle and the static hook (`owner.Class#method`) its new body calls first.
     */
    public static final class MethodRule {
        public final String name;
        public final String descriptor;
        public final String hookClass;
        public final String hookMethod;

        /**
         * The name and descriptor are stored as given; Swazzler compares them exactly against each
         * method.
         */
        MethodRule(Map<?, ?> method) throws SwazzleManifestException {
            name = string(method, "name");
            descriptor = string(method, "descriptor");
            final String hook = string(method, "hook");
            // The hook splits at its first #, which needs text on both sides; e.g. a.B#c gives
            // class a.B and method c, while #c and a.B# are rejected.
            final int pos = hook.indexOf('#');
            if (pos < 1 || pos == hook.length() - 1) {
                throw new SwazzleManifestException("Malformed hook: " + hook);
            }
            hookClass = hook.substring(0, pos);
            hookMethod = hook.substring(pos + 1);
        }

        @Override
        public String toString() {
            return name + descriptor + " -> " + hookClass + "#" + hookMethod;
        }
    }
}
