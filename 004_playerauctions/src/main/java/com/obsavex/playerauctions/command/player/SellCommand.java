/*
 * Handles the sell subcommand for players. When the command is registered under the configured
 * auction command name and run with no extra argument, it opens the start-auction menu with a
 * default product, just as the auction command does. Otherwise it passes the arguments to
 * AuctionBuilder.startAuction. tabComplete suggests currency names for the third argument.
 */
package com.obsavex.playerauctions.command.player;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.auction.AuctionBuilder;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.gui.auction.StartAuctionMenu;
import com.obsavex.playerauctions.lib.command.api.SenderType;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.entity.Player;

/**
 * Player-only subcommand that lists a product for auction. It is left out of the command list
 * and can be switched off in config.
 */
public class SellCommand extends SubCommand {

    private final AuctionPlugin plugin;

    public SellCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "sell-command-name"));
        this.plugin = AuctionPlugin.getImplementation();
        setAliases(CommandRegistryKeys.getConfig().getStringList("custom-command-aliases.sell-command-aliases").toArray(new String[0]));
        // The pa.sell permission is required only when sell-command-permission is true in config;
        // otherwise no permission is set.
        if (CommandRegistryKeys.getConfig().getBoolean("sell-command-permission")) setPermissions(new String[] {"pa.sell"});
        setSenderType(SenderType.PLAYER_ONLY);
        // Enabled only when both the sell-command switch and settings.auction.enabled (default
        // true) are on.
        setEnabled(CommandRegistryKeys.getConfig().getBoolean("sell-command") && LangConfig.getConfig().getBoolean("settings.auction.enabled", true));
        setParentCommand(CommandRegistryKeys.getMainCommandName());
        setSyntax(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "sell-command-syntax"));
        setListed(false);
    }

    @Override
    public void execute(final CommandContext context) {
        String[] args = context.getArgs();
        Player player = (Player) context.getSender();
        // Applies only when this command's name equals the auction command name and no further
        // argument was given. If the start menu is disabled, execution falls through to
        // startAuction.
        if (args.length == 1 && LangConfig.getMessage(CommandRegistryKeys.getConfig(), "auction-command-name").equalsIgnoreCase(name)) {
            StartAuctionMenu startMenu = this.plugin.getGuiHandler().getMenu(StartAuctionMenu.class);
            if (startMenu.isEnabled()) {
                ((ClickState)
                        this.plugin.getAuctionPlayer(player.getUniqueId())
                                .getGUIPlayer()
                ).setProduct(this.plugin.getDefaultProductProvider()
                        .setupProduct(null, player)
                );
                startMenu.open(player);
                return;
            }
        }
        AuctionBuilder.startAuction(this, context, player, context.getArgs(), false);
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        String[] args = context.getArgs();
        List<String> list = new ArrayList<>();
        switch (args.length) {
            case 3:
                List<ACurrency> currencies = this.plugin.getExpansionRegistry().getExpansions(ACurrency.class);
                // With one currency or none there is no choice to make, so nothing is suggested.
                if (currencies.size() <= 1) break;
                // A currency with internal currencies contributes each of those names; one without
                // contributes its own currency name.
                list.addAll(currencies.stream().flatMap(currency -> currency.getInternalCurrencies().isEmpty() ? Stream.of(currency.getCurrencyName()) : currency.getInternalCurrencies().stream()).collect(Collectors.toList()));
                break;
        }
        return list;
    }
}
