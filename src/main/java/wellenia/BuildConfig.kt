package wellenia

/**
 * Holds version and environment related build configurations.
 */
object BuildConfig {
    @JvmField
    val VERSION = "5.15.3"
    /**
     * Environment name bundled alongside the version.
     */
    @JvmField
    val ENV = "prod"
}
