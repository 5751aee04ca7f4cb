/*
 * Handles bids from players by passing the whole context to AuctionCreator.process with the flag
 * set to true. It also offers currency names during tab completion. Name, aliases, syntax and
 * enabled state come from the sub-command settings, and the command is left out of command
 * listings.
 */
package com.obsavex.playerauctions.commands.subcommands;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.auction.AuctionCreator;
import com.obsavex.playerauctions.commands.MainCommand;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.ExecutorType;
import com.obsavex.playerauctions.framework.command.core.types.SubCommand;
import com.obsavex.playerauctions.managers.AuctionManager;
import com.obsavex.playerauctions.managers.ExpansionRegistryImpl;
import com.obsavex.playerauctions.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class BidCommand extends SubCommand {

    private final AuctionManager auctionManager;

    public BidCommand() {
        super(ConfigUtils.getString(MainCommand.getSubCommandSettings(), "bid-command-name"));
        this.auctionManager = AuctionManager.getInstance();
        this.setAliases(MainCommand.getSubCommandSettings().getStringList("bid-command-aliases").toArray(new String[0]));
        this.setPermissions(new String[]{"pa.bid"});
        this.setExecutorType(ExecutorType.PLAYER_ONLY);
        this.setEnabled(MainCommand.getSubCommandSettings().getBoolean("bid-command"));
        this.setParentCommand(MainCommand.getMainCommandName());
        this.setSyntax(ConfigUtils.getString(MainCommand.getSubCommandSettings(), "bid-command-syntax"));
        // Unlisted commands are hidden from listings but can still be run by anyone with pa.bid.
        this.setListed(false);
    }

    @Override
    public void execute(CommandContext cmdc) {
        // This class does no argument checks of its own. Parsing, validation and messages all come
        // from AuctionCreator.process.
        AuctionCreator.process(this, cmdc, (Player) cmdc.getSender(), cmdc.getArgs(), true);
    }

    @Override
    public List<String> tabComplete(CommandContext cmdc) {
        List<String> list = new ArrayList<>();
        // Suggestions are given only when there are exactly three argument slots. Every other
        // length gets an empty, non-null list.
        switch (cmdc.getArgs().length) {
            case 3:
                // currency names, only offered when more than one currency exists
                List<ACurrency> currencies = ((ExpansionRegistryImpl) this.auctionManager.getExpansionRegistry()).getCurrencies();
                // With a single currency nothing is suggested, since that currency is the only
                // choice.
                if (currencies.size() > 1)
                    list.addAll(currencies.stream().map(ACurrency::getCurrencyName).collect(Collectors.toList()));
                break;
        }
        return list;
    }
}
