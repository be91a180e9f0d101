package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirectivesConfigKt;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import wellenia.BuildConfig;

/**
 * The top level class that manages the rules for compiling the Swazzler.
 */
@SuppressWarnings("unused")
@Deprecated
public final class SwazzleManifest {

    /**
     * Each directive type is a single bit so getDirectiveType can OR them together and detect a
     * directive that matches more than one type.
     */
    static final int DIRECTIVE_TYPE_UNKNOWN = 0;
    static final int DIRECTIVE_TYPE_CLASS = 1;
    static final int DIRECTIVE_TYPE_INTERFACE = 2;

    private static final Logger logger = Logger.newLogger(SwazzleManifest.class);

    private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

    /**
     * The directives that will be executed on the classes.
     */
    final Map<String, ClassDirective> classes = new HashMap<>();
    final Map<String, InterfaceDirective> interfaces = new HashMap<>();

    /**
     * The method suffix used by the compiler when inserting method calls in the compiled classes.
     */
    final String methodSuffix;

    /**
     * The Swazzler library version.
     */
    final String version;

    /**
     * Constructor.
     *
     * @param config the current configuration settings
     * @throws SwazzleManifestException if the config object contains invalid settings
     */
    public SwazzleManifest(Config config) throws SwazzleManifestException {
        Validate.notNull(config, "Config is null.");

        methodSuffix = config.getSwazzlerMethodSuffix();
        // The version is the plugin's build version, so the blank check below can only fail if
        // that value is emptied.
        version = BuildConfig.VERSION;

        // Validation happens after assignment because the final fields must be set in the
        // constructor; a blank suffix aborts construction before any directive is registered.
        if (StringUtils.isBlank(methodSuffix)) {
            throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
        }
        if (StringUtils.isBlank(version)) {
            throw new SwazzleManifestException("Swazzle version is null or blank.");
        }
    }

    /**
     * Builds the Swazzler manifest used for compiling classes.
     *
     * @param config the Gradle settings
     * @return the Swazzler manifest
     * @throws SwazzleManifestException if the settings or a directive are invalid
     */
    public static SwazzleManifest buildManifest(Config config) throws SwazzleManifestException {
        final long startTime = System.currentTimeMillis();
        final SwazzleManifest manifest = new SwazzleManifest(config);

        // Registration stops at the first malformed directive and the exception propagates, so no
        // partially built manifest is returned.
        for (SwazzleDirective directive : SwazzleDirectivesConfigKt.getSwazzleDirectives()) {
            manifest.register(directive.getDirective());
        }

        logger.debug("Loaded swazzling rules.");
        logger.debug(String.format("Swazzle manifest successfully built in %dms.", System.currentTimeMillis() - startTime));
        return manifest;
    }

    /**
     * Determines what type of token is contained in the map.
     *
     * @param directive the directive map
     * @return the bit mask for the token type
     */
    static int getDirectiveType(Map<String, Object> directive) {
        // Only null checks are made here, so a key present with an empty value still counts toward
        // the type.
        int directiveType = DIRECTIVE_TYPE_UNKNOWN;

        if (directive.get("class") != null) {
            directiveType |= DIRECTIVE_TYPE_CLASS;
        }
        if (directive.get("interface") != null) {
            directiveType |= DIRECTIVE_TYPE_INTERFACE;
        }
        // A directive naming both a class and an interface sets both bits, so a bit count other
        // than one means zero or two types were found and the directive is treated as unknown,
        // which register rejects.
        if (Integer.bitCount(directiveType) != 1) {
            directiveType = DIRECTIVE_TYPE_UNKNOWN;
        }

        return directiveType;
    }

    /**
     * Adds a directive to the manifest.
     *
     * @param directive the directive
     * @throws SwazzleManifestException if the directive is malformed
     */
    @SuppressWarnings("unchecked")
    public void register(Map<String, Object> directive) throws SwazzleManifestException {
        if (directive == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }

        // Directives are keyed by name, so registering a second directive with the same name
        // replaces the first one silently.
        switch (getDirectiveType(directive)) {
            case DIRECTIVE_TYPE_CLASS:
                final ClassDirective clazz = new ClassDirective(this, directive);
                classes.put(clazz.getName(), clazz);
                break;
            case DIRECTIVE_TYPE_INTERFACE:
                final InterfaceDirective iface = new InterfaceDirective(this, directive);
                interfaces.put(iface.getName(), iface);
                break;
            default:
                throw new SwazzleManifestException("Directive type could not be determined.");
        }
    }

    /**
     * Getter for the list of class directives to execute.
     *
     * @return the list of class directives
     */
    public Map<String, ClassDirective> getClasses() {
        // The live maps are returned, so callers that modify them change the manifest itself.
        return classes;
    }

    /**
     * Getter for the list of interface directives to execute.
     *
     * @return the list of interface directives
     */
    public Map<String, InterfaceDirective> getInterfaces() {
        return interfaces;
    }

    /**
     * Gets the method suffix being used by the compiler.
     *
     * @return the method suffix
     */
    public String getMethodSuffix() {
        return methodSuffix;
    }

    /**
     * Gets the Swazzler library version.
     *
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns a string representing the values of the object's members.
     *
     * @return values of the object's members
     */
    @Override
    public String toString() {
        // The version is not included in this output.
        return String.format(FORMAT_TO_STRING,
                methodSuffix,
                classes,
                interfaces
        );
    }

}
