/**
 * Exposes two read-only flags reporting whether the password and region-and-provider features are
 * on.
 */
interface IFeatureChecker {
    val isPasswordFeatureEnabled: Boolean
    val isRegionAndProviderFeatureEnabled: Boolean
}
