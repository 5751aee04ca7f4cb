package com.obsavex.playerauctions.api.expansion;

import java.util.List;
import java.util.function.Consumer;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

/**
 * This registers the expansions you want to used.<br>
 * See {@link Expansion} for more information on expansions.<br>
 */
public abstract class ExpansionRegistry {

    /**
     * This will register the expansion.<br>
     *
     * @param expansion the expansion to register.
     */
    public abstract void registerExpansion(Expansion expansion);

    /**
     * Executes an action on the registered expansions of a class.<br>
     *
     * @param clazz the class of the expansion.<br>
     * @param action the action to be executed.<br>
     */
    public abstract <T extends Expansion> void executeExpansionAction(Class<T> clazz, Consumer<? super T> action);

    /**
     * Unregisters an expansion.<br>
     *
     * @param expansionName the name of the expansion to unregister.
     */
    public abstract void unregisterExpansion(String expansionName);

    /**
     * Shuts down all the expansions.<br>
     */
    public abstract void shutdownExpansions();

    /**
     * Returns all the registered expansions of the given type.<br>
     *
     * @param ofType the class of the expansions.
     * @return all registered expansions of that type.
     */
    public abstract <T extends Expansion> List<T> getExpansions(Class<T> ofType);

    /**
     * Returns all the registered expansions.<br>
     *
     * @return all registered expansions.
     */
    public List<Expansion> getExpansions() {
        // Passing the base class matches every registered expansion, because all of them extend
        // Expansion; the list is whatever the typed lookup returns for that class.
        return getExpansions(Expansion.class);
    }

    /**
     * Returns a vault expansion instance for the vault integration.<br>
     *
     * @return the vault expansion instance for perms.<br>
     */
    public abstract Permission getVaultExpansionPermission();

    /**
     * Returns a vault expansion instance for the vault integration.<br>
     *
     * @return the vault expansion instance for economy.<br>
     */
    public abstract Economy getVaultExpansionEconomy();

    /**
     * Returns a vault expansion instance for the vault integration.<br>
     *
     * @return the vault expansion instance for chat.<br>
     */
    public abstract Chat getVaultExpansionChat();

}
