/*
 * Handles the player-only sell subcommand. If nothing follows the subcommand word and its
 * configured name equals the auction command name, it opens the start-auction menu when that menu
 * is enabled. Every other case goes to AuctionCreator.handleSellCommand. Tab completion offers
 * currency names for the second argument after the subcommand.
 */
package com.obsavex.playerauctions.commands.subcommands;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.auction.AuctionCreator;
import com.obsavex.playerauctions.commands.MainCommand;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.core.CurrencyRegistry;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.CommandType;
import com.obsavex.playerauctions.framework.command.core.base.SubCommand;
import com.obsavex.playerauctions.gui.auction.StartAuctionMenu;
import com.obsavex.playerauctions.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class SellCommand extends SubCommand {
    private final AuctionManager auctionManager;


    public SellCommand() {
        super(ConfigUtils.getString(MainCommand.getSubCommandSettings(), "sell-command-name"));
        this.auctionManager = AuctionManager.getInstance2();
        this.setAliases(
                MainCommand.getSubCommandSettings().getStringList("sell-command-aliases").toArray(new String[0])
        );
        // The pa.sell permission is required only when the sell-command-permission setting is on.
        if (MainCommand.getSubCommandSettings().getBoolean("sell-command-permission")) {
            this.setPermissions(new String[]{"pa.sell"});
        }
        // The cast of the sender to Player in execute relies on this player-only type.
        this.setCommandType(CommandType.PLAYER_ONLY);
        this.setEnabled(MainCommand.getSubCommandSettings().getBoolean("sell-command"));
        this.setParentCommand(MainCommand.getMainCommandName());
        this.setSyntax(ConfigUtils.getString(MainCommand.getSubCommandSettings(), "sell-command-syntax"));
        this.setListed(false);
    }

    @Override
    public void execute(CommandContext context) {
        String[] args = context.getArgs();
        Player player = (Player) context.getSender();
        // Length 1 means only the subcommand word was typed. The name check limits the menu
        // shortcut to a command configured under the auction command's name.
        if (args.length == 1 && ConfigUtils.getString(MainCommand.getSubCommandSettings(), "auction-command-name").equalsIgnoreCase(this.name)) {
            StartAuctionMenu menu = auctionManager.getMenuHandler().getEntry(StartAuctionMenu.class);
            if (menu.isEnabled()) {
                menu.open(player);
                return;
            }
        }
        // A disabled start-auction menu falls through to this sell handling rather than failing.
        AuctionCreator.handleSellCommand(this, context, player, context.getArgs(), false);
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        List<String> nums = new ArrayList<>();
        switch (context.getArgs().length) {
            case 3:
                List<ACurrency> currencies = ((CurrencyRegistry) this.auctionManager.getExpansionRegistry()).getCurrencies();
                // Currency names are offered only when more than one currency is registered; with
                // zero or one, nothing is suggested.
                if (currencies.size() <= 1) break;

                nums.addAll(currencies.stream().map(ACurrency::getCurrencyName).collect(Collectors.toList()));
                break;
        }
        return nums;
    }
}
