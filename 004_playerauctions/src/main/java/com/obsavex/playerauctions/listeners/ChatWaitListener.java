package com.obsavex.playerauctions.listeners;

import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;

/**
 * Takes the chat line of a player who owes a number to a menu's "enter" button. That line is not
 * sent to the chat; the cancel word from lang.cancel-chat-wait drops the wait.
 */
public class ChatWaitListener implements Listener {

    public ChatWaitListener(Plugin plugin) {
        // An unset or unknown settings.wait-chat-event-priority keeps HIGHEST.
        EventPriority priority = EventPriority.HIGHEST;
        try {
            priority = EventPriority.valueOf(LangConfig.getConfig().getString("settings.wait-chat-event-priority"));
        } catch (Exception ignored) { }
        Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, this, priority,
                (listener, rawEvent) -> this.onChat((AsyncPlayerChatEvent) rawEvent), plugin);
    }

    private void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        APlayer auctionPlayer = AuctionPlugin.getImplementation().getAuctionPlayer(player.getUniqueId());
        if (auctionPlayer == null) return;
        ClickState state = (ClickState) auctionPlayer.getGUIPlayer();
        ClickState.PendingInput input = state.getPendingInput();
        if (input == null) return;
        event.setCancelled(true);

        String message = ChatColor.stripColor(event.getMessage()).trim();
        if (message.equalsIgnoreCase(LangConfig.getLang(player).getString("lang.cancel-chat-wait"))) {
            state.setPendingInput(null);
            return;
        }
        double value;
        try {
            value = MessageUtils.parseNumber(message);
        } catch (NumberFormatException e) {
            // Still waiting: the player can type the number again.
            MessageUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.not-a-number"));
            return;
        }
        state.answerInput(input, value);
    }
}
