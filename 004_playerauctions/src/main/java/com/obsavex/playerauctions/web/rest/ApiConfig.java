package com.obsavex.playerauctions.web.rest;

import com.obsavex.playerauctions.utils.LangConfig;

/**
 * The REST API settings, under settings.rest-api of the main configuration. Each is read when
 * asked for, so a reload applies at the next start of the API.
 */
public class ApiConfig {

    private static final String PATH = "settings.rest-api.";

    public boolean isApiEnabled() {
        return LangConfig.getConfig().getBoolean(PATH + "enabled");
    }

    public int getPort() {
        return LangConfig.getConfig().getInt(PATH + "port", 8080);
    }

    /**
     * When restricted, a token only reaches its owner's auctions, player data and recent auctions.
     */
    public boolean isRestricted() {
        return LangConfig.getConfig().getBoolean(PATH + "restricted", true);
    }

    /**
     * The path of an endpoint, e.g. "get.getPlayerAuctionByID"; by default the part after the dot.
     */
    public String getEndpointPath(String key) {
        return LangConfig.getConfig().getString(PATH + "endpoints." + key, key.substring(key.indexOf('.') + 1));
    }
}
