/*
 * Forwards auction activity to Discord webhooks. On load it builds one webhook client per
 * configured URL and registers an AuctionEvents listener, which sends embeds through the shared
 * clients list. On unload it unregisters that listener and closes the clients.
 */
package com.obsavex.playerauctions.discord;

import club.minnced.discord.webhook.WebhookClient;
import club.minnced.discord.webhook.WebhookClientBuilder;

import com.obsavex.playerauctions.api.expansion.Expansion;
import com.obsavex.playerauctions.discord.events.AuctionEvents;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;

public class AuctionDiscordExpansion extends Expansion {

    private final List<WebhookClient> clients = new ArrayList<>();
    private AuctionEvents events;

    @Override
    public boolean isEnabled() {
        return this.expansionConfig.getBoolean("expansions.auctiondiscord.enabled");
    }

    @Override
    public String getName() {
        return "AuctionDiscord Expansion";
    }

    @Override
    public void onLoad() {
        String path = "expansions.auctiondiscord.webhook.url";
        // URLs are gathered from the plural list key, the singular string key and the singular key
        // read as a list. A URL found under more than one of them gets its own client for each
        // entry, so each embed goes to it once per entry.
        List<String> urls = this.expansionConfig.getStringList(path + "s");
        urls.add(this.expansionConfig.getString(path));
        urls.addAll(this.expansionConfig.getStringList(path)); //adds both incase they missed the 's'
        for (String url : urls) {
            if (url == null || url.isEmpty()) continue;
            // An invalid URL is only logged and skipped, so any other URLs still get clients.
            try {
                this.clients.add(new WebhookClientBuilder(url).build());
            } catch (IllegalArgumentException e) {
                this.plugin.getLogger().info("Invalid webhook URL provided for AuctionDiscord expansion, this expansion will not work.");
            }
        }
        // The listener is registered after every client is built and reads the list through
        // getClients each time an event fires.
        this.events = new AuctionEvents(this);
        Bukkit.getPluginManager().registerEvents(this.events, this.plugin);
    }

    @Override
    public void onUnload() {
        // A reload loads a new instance, which registers its own listener
        HandlerList.unregisterAll(this.events);
        // Errors from one close are swallowed so the remaining clients are still closed.
        this.clients.forEach(client -> {
            try {
                client.close();
            } catch (Throwable ignored) {

            }
        });
    }

    /**
     * Returns the live list that AuctionEvents iterates for each send, not a copy.
     */
    public List<WebhookClient> getClients() {
        return this.clients;
    }
}
