package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive that swazzles methods of the classes implementing one interface.
 */
public final class InterfaceDirective extends BaseDirective {

    /**
     * Takes its target from the "interface" key; a missing one throws.
     */
    public InterfaceDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        super(manifest, directive, "interface");
    }
}
