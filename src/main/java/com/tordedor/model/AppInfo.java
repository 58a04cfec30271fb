package com.tordedor.model;

/**
 * One entry of the more-apps list.
 */
public class AppInfo {
    private String packageName;
    private String name;
    private String description;
    private String logo;

    public AppInfo(String packageName, String name, String description, String logo) {
        this.packageName = packageName;
        this.name = name;
        this.description = description;
        this.logo = logo;
    }

    public String getName() {
        return name;
    }
}
