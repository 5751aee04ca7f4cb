/*
 * Pairs a placeholder name with a function that turns a player into its text, and keeps a shared
 * static list that register appends to.
 */
package com.obsavex.playerauctions.placeholder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.bukkit.entity.Player;

public class Placeholder {

    /**
     * Shared by all callers, and register does not reject duplicate names.
     */
    public static List<Placeholder> all = new ArrayList<>();

    private final String name;
    private final Function<Player, String> resolver;

    public Placeholder(String name, Function<Player, String> resolver) {
        this.name = name;
        this.resolver = resolver;
    }

    public String getName() {
        return name;
    }

    public Function<Player, String> getResolver() {
        return resolver;
    }

    public static void register(Placeholder placeholder) {
        all.add(placeholder);
    }
}
