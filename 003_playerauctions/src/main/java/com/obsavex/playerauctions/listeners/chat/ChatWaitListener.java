package com.obsavex.playerauctions.listeners.chat;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.expansion.ChatInputManager;
import com.obsavex.playerauctions.listeners.ManagerListener;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.PluginLogger;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatWaitListener extends ManagerListener<ChatInputManager> {

    private BiFunction<AsyncPlayerChatEvent, String, Boolean> chatFilter;
    public ChatWaitListener(AuctionPlugin p, ChatInputManager m) {
        super(p, m);
        EventPriority priority = EventPriority.HIGHEST;
        try {
            priority = EventPriority.valueOf(p.getConfig().getString("settings.wait-chat-event-priority"));
        } catch (Exception ignored) { }
        Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, this,
                priority, (listener, rawEvent) -> {
                    AsyncPlayerChatEvent event = (AsyncPlayerChatEvent) rawEvent;
                    Player player = event.getPlayer();
                    String message = ChatInputManager.pendingInputs.remove(player.getUniqueId());
                    if (message == null) return;
                    event.setCancelled(true);

                    if (event.getMessage().equalsIgnoreCase(ConfigUtils.getConfig(player).getString("lang.cancel-chat-wait"))) return;
                    String value = ColorFormatter.colorize(event.getMessage());
                    boolean stripColors = message.replace("%value%", value).contains("!color ");

                    // The first line runs at once, every following line 10 ticks later
                    AtomicBoolean sentFirst = new AtomicBoolean(false);
                    String baseMessage = message;
                    Arrays.stream(baseMessage.split("\n")).map(line -> {
                        String filled = line.replace("%value%", value);
                        return stripColors ? ChatColor.stripColor(filled.replace("!color ", "")) : filled;
                    }).forEach(mes -> {
                        if (this.chatFilter != null && this.chatFilter.apply(event, mes)) return;
                        if (sentFirst.get()) p.getTaskScheduler().runTaskLater(task -> PluginLogger.runActions(player, mes), 10L);
                        else {
                            PluginLogger.runActions(player, mes);
                            sentFirst.set(true);
                        }
                    });
                }, p);
    }

    public ChatWaitListener setChatFilter(BiFunction<AsyncPlayerChatEvent, String, Boolean> chatFilter) {
        this.chatFilter = chatFilter;
        return this;
    }
}
