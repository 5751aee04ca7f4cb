/*
 * Captures chat messages as number input for a player whose GUI state is waiting for one. The
 * handler is registered manually with the Bukkit plugin manager at a priority read from config.
 * Each message either cancels the wait, is consumed by an optional filter, is rejected as not a
 * number while the wait goes on, or is parsed and passed to ClickState.answerInput. Chat from
 * players with nothing pending is left alone.
 */
package com.obsavex.playerauctions.listeners;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatWaitListener extends ManagerListener<AuctionPlugin> {

    private BiFunction<AsyncPlayerChatEvent, String, Boolean> chatFilter;
    public ChatWaitListener(BasePlugin p, AuctionPlugin m) {
        super(p, m);
        // HIGHEST is the fallback. If the setting is missing or is not an EventPriority name,
        // valueOf throws, the exception is ignored, and this default stays.
        EventPriority priority = EventPriority.HIGHEST;
        try {
            priority = EventPriority.valueOf(LangConfig.getConfig().getString("settings.wait-chat-event-priority"));
        } catch (Exception ignored) { }
        // Registration happens in the constructor, so every new instance adds another executor for
        // the same event.
        Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, this,
                priority, (listener, rawEvent) -> {
                    AsyncPlayerChatEvent event = (AsyncPlayerChatEvent) rawEvent;
                    Player player = event.getPlayer();
                    APlayer auctionPlayer = this.auctionManager.getAuctionPlayer(player.getUniqueId());
                    ClickState state = auctionPlayer == null ? null : (ClickState) auctionPlayer.getGUIPlayer();
                    ClickState.PendingInput input = state == null ? null : state.getPendingInput();
                    // With no auction player, no GUI state or no pending input, the message is not
                    // cancelled and reaches chat normally.
                    if (input == null) return;
                    // From here on the message is always cancelled, so input typed for the GUI
                    // never shows up in public chat.
                    event.setCancelled(true);

                    // The cancel word comes from the player's own language file and is compared
                    // ignoring case. Matching it clears the wait without giving an answer.
                    if (event.getMessage().equalsIgnoreCase(LangConfig.getLang(player).getString("lang.cancel-chat-wait"))) {
                        state.setPendingInput(null);
                        return;
                    }
                    // A filter that returns true takes the message for itself, and the input stays
                    // pending.
                    if (this.chatFilter != null && this.chatFilter.apply(event, event.getMessage())) return;
                    double value;
                    try {
                        value = MessageUtils.parseNumber(event.getMessage());
                    } catch (NumberFormatException e) {
                        // Still waiting: the player can type the number again.
                        MessageUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.not-a-number"));
                        return;
                    }
                    // Only a message that parses as a number reaches this point. The parsed value
                    // answers the input captured above.
                    state.answerInput(input, value);
                }, p);
    }

    /**
     * Returns this, so the filter can be set in the same expression that constructs the listener.
     */
    public ChatWaitListener setChatFilter(BiFunction<AsyncPlayerChatEvent, String, Boolean> chatFilter) {
        this.chatFilter = chatFilter;
        return this;
    }
}
