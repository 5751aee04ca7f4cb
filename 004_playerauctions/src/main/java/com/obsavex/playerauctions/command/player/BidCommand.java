/*
 * Registers the bid subcommand for players only, unlisted in help, and enabled only when both the
 * command flag and the bidding setting are on. execute hands the sender and raw arguments straight
 * to AuctionBuilder.startAuction with the final flag set to true, so all parsing and validation
 * happens there. tabComplete offers currency names for the third token, and nothing for any other
 * position.
 */
package com.obsavex.playerauctions.command.player;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.auction.AuctionBuilder;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.lib.command.api.SenderType;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.entity.Player;

public class BidCommand extends SubCommand {

    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();

    public BidCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "bid-command-name"));
        this.setAliases(CommandRegistryKeys.getConfig()
                .getStringList("custom-command-aliases.bid-command-aliases")
                .toArray(new String[0]));
        this.setPermissions(new String[]{"pa.bid"});
        this.setSenderType(SenderType.PLAYER_ONLY);
        // Both conditions must hold. A missing settings.bidding.enabled key counts as true, so in
        // that case only the command flag decides.
        this.setEnabled(CommandRegistryKeys.getConfig()
                .getBoolean("bid-command") &&
                LangConfig.getConfig().getBoolean("settings.bidding.enabled", true));
        this.setParentCommand(CommandRegistryKeys.getMainCommandName());
        this.setSyntax(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "bid-command-syntax"));
        this.setListed(false);
    }

    @Override
    public void execute(final CommandContext context) {
        // The cast to Player relies on the PLAYER_ONLY sender type set in the constructor.
        AuctionBuilder.startAuction(this, context, (Player) context.getSender(), context.getArgs(), true);
    }

    @Override
    public List<String> tabComplete(final CommandContext context) {
        final List<String> list = new ArrayList<>();
        final String[] args = context.getArgs();
        // Only an argument array of exactly three tokens gets suggestions; every other length
        // returns the empty list.
        switch (args.length) {
            case 3:
                // Each registered currency contributes its internal currency names, or its own
                // name when it has none. Example: one currency with internals "a" and "b" plus one
                // without internals gives "a", "b" and that second currency's name.
                final List<ACurrency> currencies = this.plugin.getExpansionRegistry()
                        .getExpansions(ACurrency.class);
                if (currencies.size() <= 1) break;
                // Suggest currency names only when more than one currency is available
                list.addAll(currencies.stream()
                        .flatMap(currency -> currency.getInternalCurrencies().isEmpty() ?
                                Stream.of(currency.getCurrencyName()) :
                                currency.getInternalCurrencies().stream())
                        .collect(Collectors.toList()));
                break;
            default:
                break;
        }
        return list;
    }
}
