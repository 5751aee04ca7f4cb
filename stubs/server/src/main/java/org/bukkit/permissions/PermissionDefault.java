// Stand-in for the Bukkit API: org.bukkit.permissions.PermissionDefault, who has a node by default.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads plugin.yml forms: true, false, op, isop, notop, !op, not op; null if unknown. */
    public static PermissionDefault getByName(String name) {
        if (name == null) return null;
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "notop", "!op", "notoperator", "!operator", "notadmin", "!admin" -> NOT_OP;
            default -> null;
        };
    }
}
