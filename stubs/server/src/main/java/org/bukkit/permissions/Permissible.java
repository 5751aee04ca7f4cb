// Stand-in for the Bukkit API: org.bukkit.permissions.Permissible.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible extends ServerOperator {
    /** True if the node was set explicitly (true or false) for this holder. */
    boolean isPermissionSet(String name);

    /** An explicit value wins; otherwise the registered default (op-only for unknown nodes). */
    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();

    /** Permissions are worked out when asked for, so there is nothing to recalculate. */
    void recalculatePermissions();
}
