/*
 * Collects placeholder-to-value pairs and substitutes them into text. The player and sender
 * constructors pre-fill "%player%" and "%displayname%", using localized "n/a" messages when a
 * value is missing. addPlaceholder adds or overwrites entries and returns this, so calls can chain
 * before replacePlaceholders.
 */
package com.obsavex.playerauctions.placeholder;

import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Placeholders {
    
    private final HashMap<String, String> values = new HashMap<>();
    private static final int MAX_ITERATIONS = 30;

    public Placeholders() {

    }

    public Placeholders(OfflinePlayer offlinePlayer) {
        this();

        Player player = offlinePlayer == null ? null : offlinePlayer.getPlayer();
        // The display name needs the player to be online, because getPlayer gives null otherwise.
        values.put("%player%", offlinePlayer == null || offlinePlayer.getName() == null ? LangConfig.getMessage(LangConfig.getLang((UUID) null), "n/a.no-user") : offlinePlayer.getName());
        values.put("%displayname%", player == null ? LangConfig.getMessage(LangConfig.getLang((UUID) null), "n/a.no-displayname") : player.getDisplayName());
    }

    public Placeholders(CommandSender sender) {
        this();
        
        values.put("%player%", sender == null ? LangConfig.getMessage(LangConfig.getLang((UUID) null), "n/a.no-user") : sender.getName());
        // A plain sender always gets the fallback display name.
        values.put("%displayname%", LangConfig.getMessage(LangConfig.getLang((UUID) null), "n/a.no-displayname"));
    }

    public Placeholders addPlaceholder(String placeholder, String value) {
        values.put(placeholder, value);
        return this;
    }

    /**
     * A value containing another key is expanded later in the same pass or in the next one. For
     * example, "%a%" becomes "%b%", then "%b%" becomes "x". Keys are never replaced twice, so a
     * value that repeats its own key stays in the text.
     */
    public String replacePlaceholders(String text) {
        String newText = text;
        int iterations = 0;
        boolean changed;
        
        // Each key is replaced at most once; passes repeat while something changed, up to the limit.
        Set<String> replacedKeys = new HashSet<>();
        do {
            changed = false;
            
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                
                if (replacedKeys.contains(key)) continue;
                if (newText.contains(key)) {
                    newText = newText.replace(key, value);
                    changed = true;
                    replacedKeys.add(key);
                }
            }
            iterations++;
            
        } while (changed && iterations < MAX_ITERATIONS);

        // This is reached only when each of the 30 passes changed something.
        if (iterations == MAX_ITERATIONS) {
            MessageUtils.logInfo("Warning: Maximum placeholder replacement iterations reached. There might be a recursive placeholder. " + newText);
        }

        return newText;
    }

}
