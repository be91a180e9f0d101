package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive that swazzles methods of the subclasses of one class.
 */
public final class ClassDirective extends BaseDirective {

    /**
     * Takes its target from the "class" key; a missing one throws.
     */
    public ClassDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        super(manifest, directive, "class");
    }
}
