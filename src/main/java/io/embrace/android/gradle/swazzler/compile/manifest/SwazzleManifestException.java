package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * Thrown when the swazzle manifest or one of its directives is invalid.
 */
public class SwazzleManifestException extends Exception {

    /**
     * Checked, so every caller that parses directives must handle or declare it.
     */
    public SwazzleManifestException(String message) {
        super(message);
    }
}
