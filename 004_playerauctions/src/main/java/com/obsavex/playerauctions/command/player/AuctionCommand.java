/*
 * Opens the start-auction menu for a player, or for another online player named by an admin, and
 * tries to prefill the amount from the last argument. The constructor reads the name and aliases
 * from config, and the command is enabled only when the config switch and the start menu are both
 * on. Execution resolves the target player, puts a default product on that player's GUI state,
 * then opens the menu with a callback that applies the amount.
 */
package com.obsavex.playerauctions.command.player;

import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.gui.auction.StartAuctionMenu;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.framework.base.CommandHandler;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.NumberParser;

import java.text.DecimalFormat;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AuctionCommand extends SubCommand implements CommandHandler {

    private final AuctionPlugin plugin;

    public AuctionCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "auction-command-name"));
        this.plugin = AuctionPlugin.getImplementation();
        setAliases(CommandRegistryKeys.getConfig().getStringList("custom-command-aliases.auction-command-aliases").toArray(new String[0]));
        setPermissions(new String[]{"pa.auction"});
        setEnabled(CommandRegistryKeys.getConfig().getBoolean("auction-command") && this.plugin.getGuiHandler().getMenu(StartAuctionMenu.class).isEnabled());
        setParentCommand(CommandRegistryKeys.getMainCommandName());
    }

    @Override
    public void execute(final CommandContext context) {
        String[] args = context.getArgs();
        CommandSender sender = context.getSender();
        Player player = sender instanceof Player ? (Player) sender : null;
        // A second argument counts as a player name only when the sender holds the admin open
        // permission and the argument does not parse as a number. For example, "auction Steve"
        // targets Steve, while "auction 100" keeps the sender because 100 parses.
        if (args.length >= 2
                && sender.hasPermission("pa.admin.open")
                && NumberParser.parseDoubleOrDefault(args[1], -1.0) == -1.0) {
            player = Bukkit.getPlayer(args[1]);
        }
        // Reached by a console sender with no name given, or by a name with no online player
        // behind it.
        if (player == null) {
            ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.errors.no-player-joined"));
            return;
        }
        ClickState guiPlayer = (ClickState) this.plugin.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
        guiPlayer.setProduct(this.plugin.getDefaultProductProvider().setupProduct(null, player));
        this.plugin.getGuiHandler().getMenu(StartAuctionMenu.class).open(player, inventory -> {
            if (inventory != null) {
                return;
            }
            // A last argument that is not a number is ignored, and this callback leaves the amount
            // unset.
            try {
                double amount = NumberParser.parseDouble(args[args.length - 1]);
                // When decimals are off in config or the currency lacks decimal support, the
                // amount is formatted with pattern "#" and reparsed, which rounds half-even to a
                // whole number: 2.5 gives 2 and 3.7 gives 4.
                guiPlayer.setAmount(LangConfig.getConfig().getBoolean("settings.auction.allow-decimals-auction") && guiPlayer.getCurrency().hasDecimalSupport()
                        ? amount :
                        Double.parseDouble(new DecimalFormat("#").format(amount)));
            } catch (NumberFormatException ignored) {
            }
        });
    }

}
