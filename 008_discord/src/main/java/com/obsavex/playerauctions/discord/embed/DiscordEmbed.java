package com.obsavex.playerauctions.discord.embed;

import club.minnced.discord.webhook.send.WebhookEmbed;
import club.minnced.discord.webhook.send.WebhookEmbedBuilder;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.discord.utils.SkullUtils;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * One embed of the expansion config, under expansions.auctiondiscord.&lt;path&gt;: title,
 * description, color, thumbnail (item-thumbnail for a textured player head), footer, timestamp and
 * fields (each with name, value and inline). Every text may hold %seller%, %seller_uuid%, %buyer%,
 * %buyer_uuid%, %item%, %amount%, %price%, %id% and %texture%.
 */
public class DiscordEmbed {

    private static final Pattern TEXTURE_URL = Pattern.compile("\"url\"\\s*:\\s*\"[^\"]*/([0-9a-fA-F]+)\"");

    private final String path;

    public DiscordEmbed(String path) {
        this.path = path;
    }

    /**
     * Builds the embed from the config as it is now, with the values of the data filled in.
     */
    public WebhookEmbedBuilder getEmbed(EmbedData data) {
        ConfigurationSection section = data.getExpansion().expansionConfig.getConfigurationSection("expansions.auctiondiscord." + this.path);
        WebhookEmbedBuilder builder = new WebhookEmbedBuilder();
        if (section == null) return builder.setDescription(this.replace("%amount%x %item%", data, ""));
        String texture = this.getTexture(data);
        String title = section.getString("title");
        if (title != null) builder.setTitle(new WebhookEmbed.EmbedTitle(this.replace(title, data, texture), null));
        String description = section.getString("description");
        if (description != null) builder.setDescription(this.replace(description, data, texture));
        String color = section.getString("color");
        if (color != null) builder.setColor(Integer.decode(color));
        // A textured player head shows its own face; anything else gets the plain thumbnail.
        String thumbnail = texture.isEmpty() ? section.getString("thumbnail") : section.getString("item-thumbnail", section.getString("thumbnail"));
        if (thumbnail != null) builder.setThumbnailUrl(this.replace(thumbnail, data, texture));
        String footer = section.getString("footer");
        if (footer != null) builder.setFooter(new WebhookEmbed.EmbedFooter(this.replace(footer, data, texture), null));
        if (section.getBoolean("timestamp")) builder.setTimestamp(Instant.now());
        ConfigurationSection fields = section.getConfigurationSection("fields");
        if (fields != null) {
            for (String key : fields.getKeys(false)) {
                ConfigurationSection field = fields.getConfigurationSection(key);
                if (field == null) continue;
                builder.addField(new WebhookEmbed.EmbedField(field.getBoolean("inline"),
                        this.replace(field.getString("name", key), data, texture), this.replace(field.getString("value", ""), data, texture)));
            }
        }
        return builder;
    }

    private String replace(String text, EmbedData data, String texture) {
        Auction auction = data.getAuction();
        APlayer seller = auction.getAuctionPlayer();
        APlayer buyer = data.getBuyer();
        // Without a price of its own (sell and remove) the auction's price is shown.
        double price = data.getPrice() < 0 ? auction.getPrice() : data.getPrice();
        return ChatColor.stripColor(text
                .replace("%seller%", seller == null || seller.getName() == null ? "" : seller.getName())
                .replace("%seller_uuid%", seller == null ? "" : seller.getUUID().toString())
                .replace("%buyer%", buyer == null || buyer.getName() == null ? "" : buyer.getName())
                .replace("%buyer_uuid%", buyer == null ? "" : buyer.getUUID().toString())
                .replace("%item%", auction.getPrettyItemName(false))
                .replace("%amount%", MessageUtils.formatNumber(data.getItemAmount()))
                .replace("%price%", auction.getCurrency().getCurrencyPrefix(auction.getInternalCurrency(), MessageUtils.formatNumber(price)))
                .replace("%id%", String.valueOf(auction.getID()))
                .replace("%texture%", texture));
    }

    /**
     * The skin texture id of a player-head item (the last part of its texture URL), or an empty
     * string for any other item.
     */
    private String getTexture(EmbedData data) {
        ItemStack item = data.getItemStack() != null ? data.getItemStack() : data.getAuction().getItem();
        if (item == null || !(item.getItemMeta() instanceof SkullMeta)) return "";
        String base64 = SkullUtils.getBase64Texture((SkullMeta) item.getItemMeta());
        if (base64 == null) return "";
        try {
            Matcher matcher = TEXTURE_URL.matcher(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
            return matcher.find() ? matcher.group(1) : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
