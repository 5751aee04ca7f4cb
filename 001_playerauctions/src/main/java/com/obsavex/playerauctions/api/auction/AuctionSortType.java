package com.obsavex.playerauctions.api.auction;

import com.obsavex.playerauctions.api.PlayerAuctionsAPI;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Sort orders for the auction list; a type counts as enabled only when the configuration gives it
 * a non-empty name.
 */
public enum AuctionSortType {

    HIGHEST_PRICE,
    LOWEST_PRICE,
    ALPHABETICAL,
    OLDEST_DATE,
    NEWEST_DATE,
    AMOUNT,
    RANDOM;

    /**
     * Gets the types that are enabled
     * within the provided configuration.
     *
     * @param configuration configuration
     * @return list of types.
     */
    public static List<AuctionSortType> getTypes(FileConfiguration configuration) {
        // Keeps declaration order, so cycling follows the order of the constants above.
        return Arrays.stream(values()).filter(type -> !type.getName(configuration).isEmpty()).collect(Collectors.toList());
    }

    /**
     * Gets the next type by the first provided type.
     *
     * @param type current type
     * @param configuration configuration
     * @return next type. null if none found.
     */
    public static AuctionSortType getNext(AuctionSortType type, FileConfiguration configuration) {
        List<AuctionSortType> types = getTypes(configuration);
        // With no current type, the API's default sort type is the starting point; if it is not
        // enabled the index is -1 and the first enabled type comes next.
        int index = type == null ? types.indexOf(PlayerAuctionsAPI.getInstance().getAuctionSortType()) : types.indexOf(type);

        // Wraps from the last enabled type back to the first; for example, with three enabled
        // types, index 2 returns the first.
        if (index + 1 == types.size()) return types.isEmpty() ? null : types.get(0);
        return type == null ? types.get(index + 1) : types.get(types.indexOf(type) + 1);
    }

    /**
     * The type a sort button moves to: the next enabled type going forward, the one before it going
     * back, wrapping at either end.
     */
    public static AuctionSortType handleSwitch(AuctionSortType type, FileConfiguration configuration, boolean forward) {
        if (forward) return getNext(type, configuration);
        List<AuctionSortType> types = getTypes(configuration);
        if (types.isEmpty()) return null;
        int index = types.indexOf(type == null ? PlayerAuctionsAPI.getInstance().getAuctionSortType() : type);
        return types.get(index <= 0 ? types.size() - 1 : index - 1);
    }

    public String getName(FileConfiguration configuration) {
        if (configuration == null) return "";
        // Reads settings.order-name.<CONSTANT>; a missing key gives an empty string, which
        // disables the type.
        return configuration.getString("settings.order-name." + this.name(), "");
    }
}
