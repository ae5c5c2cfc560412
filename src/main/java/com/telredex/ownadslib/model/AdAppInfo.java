/*
 * Holds one advertised app: package id, display name and image path. The nested AdAppInfoView
 * mirrors the repository's snake_case field names, and getModel copies them across, with icon
 * becoming imagePath.
 */
package com.telredex.ownadslib.model;

public class AdAppInfo {
    public String packageId;
    public String appName;
    public String imagePath;

    public AdAppInfo(String packageId, String appName, String imagePath) {
        this.packageId = packageId;
        this.appName = appName;
        this.imagePath = imagePath;
    }

    /**
     * An app as the ads repository describes it
     */
    public static class AdAppInfoView {
        public String package_id;
        public String app_name;
        public String icon;

        public AdAppInfo getModel() {
            return new AdAppInfo(package_id, app_name, icon);
        }
    }
}
