// Stand-in for the Bukkit API: org.bukkit.permissions.PermissionAttachmentInfo, one effective node.
package org.bukkit.permissions;

import java.util.Objects;

public class PermissionAttachmentInfo {
    private final Permissible permissible;
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(Permissible permissible, String permission, boolean value) {
        this.permissible = permissible;
        this.permission = permission;
        this.value = value;
    }

    public Permissible getPermissible() {
        return permissible;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }

    /**
     * Bukkit's class keeps Object identity equality; here the same node, value and holder instance
     * count as equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PermissionAttachmentInfo other && permission.equals(other.permission)
                && value == other.value && permissible == other.permissible;
    }

    @Override
    public int hashCode() {
        return Objects.hash(permission, value);
    }
}
