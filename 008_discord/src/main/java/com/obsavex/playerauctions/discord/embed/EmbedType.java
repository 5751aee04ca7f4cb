package com.obsavex.playerauctions.discord.embed;

/**
 * Links each of the four auction actions to a DiscordEmbed, created once per constant from its
 * "embeds.<action>" key and reused for every send.
 */
public enum EmbedType {

    SELL(new DiscordEmbed("embeds.sell")),
    BUY(new DiscordEmbed("embeds.buy")),
    REMOVE(new DiscordEmbed("embeds.remove")),
    BID(new DiscordEmbed("embeds.bid"));

    private final DiscordEmbed embed;
    EmbedType(DiscordEmbed embed) {
        this.embed = embed;
    }

    public DiscordEmbed getMessageEmbed() {
        return this.embed;
    }

}
