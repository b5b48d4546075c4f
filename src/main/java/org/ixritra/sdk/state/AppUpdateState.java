/*
 * Holds an immutable snapshot of an app update, created only through two factories. The
 * installable form carries a version code, download progress and status. The notification-only
 * form carries a URL and sets versionCode and progress to 0 and status to null. equals and
 * hashCode cover all six fields, so two snapshots differ only when some field differs.
 */
package org.ixritra.sdk.state;

import java.util.Objects;

public class AppUpdateState {
    private final String version;
    private final int versionCode;
    private final int progress;
    private final String status;
    private final boolean canInstall;
    private final String notificationUrl;

    /**
     * Sets canInstall to true and leaves notificationUrl null.
     */
    public static AppUpdateState createInstallable(String version, int versionCode, int progress, String status) {
        return new AppUpdateState(true, version, versionCode, progress, status, null);
    }

    /**
     * Sets canInstall to false; versionCode 0, progress 0 and a null status mark that there is no
     * download to report.
     */
    public static AppUpdateState createNotification(String version, String notificationUrl) {
        return new AppUpdateState(false, version, 0, 0, null, notificationUrl);
    }

    /**
     * Private, so every instance comes from one of the two factories and its canInstall flag
     * matches the fields that factory fills.
     */
    private AppUpdateState(boolean canInstall,
                          String version,
                          int versionCode,
                          int progress,
                          String status,
                          String notificationUrl) {
        this.version = version;
        this.versionCode = versionCode;
        this.progress = progress;
        this.status = status;
        this.canInstall = canInstall;
        this.notificationUrl = notificationUrl;
    }

    /**
     * Get download status.
     *
     * @return status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Get download progress.
     *
     * @return progress
     */
    public int getProgress() {
        return progress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass, not instanceof, keeps equals symmetric if a subclass ever appears.
        if (o == null || getClass() != o.getClass()) return false;
        AppUpdateState that = (AppUpdateState) o;
        return versionCode == that.versionCode &&
                progress == that.progress &&
                canInstall == that.canInstall &&
                Objects.equals(version, that.version) &&
                Objects.equals(status, that.status) &&
                Objects.equals(notificationUrl, that.notificationUrl);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal snapshots always hash the same.
        return Objects.hash(version, versionCode, progress, status, canInstall, notificationUrl);
    }

    @Override
    public String toString() {
        return "AppUpdateState{" +
                "version='" + version + '\'' +
                ", versionCode=" + versionCode +
                ", progress=" + progress +
                ", status='" + status + '\'' +
                ", canInstall=" + canInstall +
                ", notificationUrl='" + notificationUrl + '\'' +
                '}';
    }
}
