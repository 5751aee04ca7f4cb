package com.obsavex.playerauctions.api.expansion;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Interface class for Expansion registries.
 */
public abstract class ExpansionRegistry {

    /**
     * Registers an expansion to this registry.
     *
     * @param expansion the expansion to be registered.
     */
    public abstract void registerExpansion(PluginExpansion expansion);

    public abstract void innitPlaceholders(PluginExpansion expansion);

    public abstract <T extends PluginExpansion> void executeExpansionAction(Class<T> type, Consumer<? super T> expansionConsumer);

    /**
     * Unregister an expansion linked to this registry
     *
     * @param expansionName the name of the expansion you want to unregister
     */
    public abstract void unregisterExpansion(String expansionName);

    /**
     * Unloads all our expansions
     */
    public abstract void shutdownExpansions();

    /**
     * Reloads all our expansions
     */
    public abstract void reloadExpansions();

    /**
     * Retrieve a list of expansions that this registry has.
     *
     * @return a list of expansions for this registry.
     */
    public abstract <T extends PluginExpansion> List<T> getExpansions(Class<T> type);

    public abstract <T extends PluginExpansion> T getExpansion(Class<T> type);

    public abstract PluginExpansion getExpansion(String name);

    /**
     *
     * @return Gets a list of all our current expansions
     */
    public List<PluginExpansion> getExpansions() {
        return this.getExpansions(PluginExpansion.class);
    }

    /**
     * Retrieve a stream of expansions that this registry has.
     *
     * @return a stream of expansions for this registry.
     */
    public abstract <T extends PluginExpansion> Stream<T> getExpansionStream(Class<T> type);

    /**
     * Retrieves the permissions currently in use by Vault.
     *
     */
    public abstract Permission getVaultExpansionPermission();

    /**
     * Retrieves the economy currently in use by Vault.
     *
     */
    public abstract Economy getVaultExpansionEconomy();

    /**
     * Retrieves the chat currently in use by Vault.
     *
     */
    public abstract Chat getVaultExpansionChat();

    /**
     * Checks a placeholder condition without PlaceholderAPI.
     *
     * @param section The configuration of the placeholder requirements being checked
     * @param getFunction The function used to set placeholders
     * @param offlinePlayer The player to check for
     *
     * @return The result of the condition
     */
    public abstract boolean noPlaceholderAPICondition(ConfigurationSection section, Function<String, String> getFunction, OfflinePlayer offlinePlayer);
}
