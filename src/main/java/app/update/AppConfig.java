/*
 * Immutable value that holds a site URL, a version string, an APK URL and a numeric revision, and
 * compares by the value of all four fields.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class AppConfig {
    public final String apkUrl;
    public final long revision;
    public final String siteUrl;
    public final String version;

    /**
     * The parameter order differs from the order used by the fields and by toString, because
     * revision comes first here.
     */
    public AppConfig(long revision, String siteUrl, String version, String apkUrl) {
        this.siteUrl = siteUrl;
        this.version = version;
        this.apkUrl = apkUrl;
        this.revision = revision;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppConfig)) {
            return false;
        }
        AppConfig appConfig = (AppConfig) obj;
        // The string fields are compared with Intrinsics.areEqual, which accepts null, while
        // revision is compared as a plain long.
        if (Intrinsics.areEqual(this.siteUrl, appConfig.siteUrl) && Intrinsics.areEqual(this.version, appConfig.version) && Intrinsics.areEqual(this.apkUrl, appConfig.apkUrl) && this.revision == appConfig.revision) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each string field is dereferenced here, so hashing needs siteUrl, version and apkUrl to
        // be non-null.
        return Long.hashCode(this.revision) + ((this.apkUrl.hashCode() + ((this.version.hashCode() + this.siteUrl.hashCode() * 31) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "AppConfig(siteUrl=" + this.siteUrl + ", version=" + this.version + ", apkUrl=" + this.apkUrl + ", revision=" + this.revision + ")";
    }
}
