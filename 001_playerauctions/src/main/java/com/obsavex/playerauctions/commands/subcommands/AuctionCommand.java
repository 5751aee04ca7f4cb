/*
 * Opens the start-auction menu for a player. It can also take a numeric amount as the second
 * argument and store it on the player's GUI state. The command is enabled only if both its config
 * flag and the StartAuctionMenu itself are enabled.
 */
package com.obsavex.playerauctions.commands.subcommands;

import com.obsavex.playerauctions.commands.MainCommand;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.ExecutorType;
import com.obsavex.playerauctions.framework.command.core.types.MenuCommand;
import com.obsavex.playerauctions.framework.command.core.types.SubCommand;
import com.obsavex.playerauctions.gui.auction.StartAuctionMenu;
import com.obsavex.playerauctions.managers.AuctionManager;
import com.obsavex.playerauctions.utils.ConfigUtils;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class AuctionCommand extends SubCommand implements MenuCommand {

    private final AuctionManager auctionManager;

    public AuctionCommand() {
        super(ConfigUtils.getString(MainCommand.getSubCommandSettings(), "auction-command-name"));
        this.auctionManager = AuctionManager.getInstance();
        this.setAliases(MainCommand.getSubCommandSettings().getStringList("auction-command-aliases").toArray(new String[0]));
        this.setPermissions(new String[]{"pa.auction"});
        this.setExecutorType(ExecutorType.PLAYER_ONLY);
        // Both conditions are checked once, at construction, so turning the menu on or off later
        // does not change this command's enabled state.
        this.setEnabled(MainCommand.getSubCommandSettings().getBoolean("auction-command") && this.auctionManager.getMenuManager().getMenu(StartAuctionMenu.class).isEnabled());
        this.setParentCommand(MainCommand.getMainCommandName());
    }

    @Override
    public void execute(CommandContext cmdc) {
        Player player = (Player) cmdc.getSender();
        this.auctionManager.getMenuManager().getMenu(StartAuctionMenu.class).open(player, (Consumer<Inventory>) inv -> {
            // The callback returns at once when it receives an inventory. The amount argument is
            // applied only when it receives null.
            if (inv != null) return;
            String[] args = cmdc.getArgs();
            if (args.length > 1) {
                try {
                    // Any string that Double.parseDouble accepts is used. For example, "/pa
                    // auction 250" stores 250.0 and "1e3" stores 1000.0.
                    double amount = Double.parseDouble(args[1]);
                    this.auctionManager.getAuctionPlayer(player.getUniqueId()).getGUIPlayer().setAmount(amount);
                } catch (NumberFormatException e) {
                    // not a number: the amount is left unchanged
                }
            }
        });
    }
}
