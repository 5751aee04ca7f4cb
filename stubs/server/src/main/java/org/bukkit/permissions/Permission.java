// Stand-in for the Bukkit API: org.bukkit.permissions.Permission, a registered node with a default.
package org.bukkit.permissions;

import java.util.Locale;

public class Permission {
    private final String name;
    private final String description;
    private PermissionDefault defaultValue;

    public Permission(String name) {
        this(name, null, PermissionDefault.OP);
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue);
    }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        // Lower-cases the name, unlike Bukkit's Permission, which keeps the name as given.
        this.name = name.toLowerCase(Locale.ROOT);
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public void setDefault(PermissionDefault value) {
        this.defaultValue = value;
    }
}
