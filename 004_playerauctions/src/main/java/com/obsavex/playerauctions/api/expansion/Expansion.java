/*
 * Base type for expansions, holding a reference to the PlayerAuctions API that Jackson leaves out
 * of JSON.
 */
package com.obsavex.playerauctions.api.expansion;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obsavex.playerauctions.api.PlayerAuctionsAPI;

/**
 * An expansion linked with PlayerAuctions.
 */
public abstract class Expansion extends PluginExpansion {

    @JsonIgnore
    public PlayerAuctionsAPI api;

}
