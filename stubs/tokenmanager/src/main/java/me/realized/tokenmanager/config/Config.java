// Stand-in for TokenManager's configuration: only its online-mode setting, "auto" (follow the server).
package me.realized.tokenmanager.config;

public class Config {

    /** "auto", "true" or "false": whether balances are kept by UUID ("auto": as the server's online mode). */
    public String getOnlineMode() {
        return "auto";
    }
}
