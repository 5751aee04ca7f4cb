/*
 * Console-only command that runs everything after its name as one SQL statement on the auction
 * manager's connection and reports the outcome. A statement with no result set reports the
 * affected row count. A query sends one chat line per row, listing each column as name=value. Any
 * Throwable becomes the failed message, with the stack trace printed only in debug mode.
 */
package com.obsavex.playerauctions.commands.admin;

import com.obsavex.playerauctions.commands.PluginConfig;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.SenderType;
import com.obsavex.playerauctions.framework.command.core.base.Command;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigManager;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.bukkit.command.CommandSender;

public class DbExecCommand extends Command {

    private final AuctionManager auctionManager = AuctionManager.getInstance();

    public DbExecCommand() {
        super("dbexec");
        setSenderType(SenderType.CONSOLE_ONLY);
        setCommandOptions(PluginConfig.getCommandOptions());
        setSyntax(ConfigManager.getString(PluginConfig.getConfig(), "dbexec-command-syntax"));
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender sender = context.getSender();
        String[] args = context.getArgs();
        // args[0] is the sub command, so one argument means no SQL was given.
        if (args.length == 1) {
            sendSyntax(context);
            return;
        }

        // Everything after the sub command is run as raw SQL
        String cmd = String.join(" ", args).substring(args[0].length() + 1);
        try (Statement statement = auctionManager.getConnection().createStatement()) {
            // execute returns true only when the first result is a ResultSet. Otherwise
            // getUpdateCount gives the rows changed, or -1 when there is no count.
            boolean hasResult = statement.execute(cmd);

            if (!hasResult) {
                int count = statement.getUpdateCount();
                ChatUtils.sendMessage(
                        sender,
                        ConfigManager.getString(ConfigManager.getLanguageConfig(),
                                        "lang.dbexec-successful")
                                .replace("%count%", ChatUtils.formatNumber(count))
                                .replace("%cmd%", context.getLabel()));
                return;
            }

            try (ResultSet set = statement.getResultSet()) {

            ResultSetMetaData meta = set.getMetaData();

            while (set.next()) {
                // getRow numbers the rows from 1, so the first line reads "Result 1".
                StringBuilder rs = new StringBuilder("%prefix% &bResult " + set.getRow() + ": &e");

                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String columnName = meta.getColumnName(i);
                    rs.append(columnName).append("=").append(set.getString(i)).append(", ");
                }
                // The substring removes the trailing ", " left by the last column.
                ChatUtils.sendMessage(sender, rs.substring(0, rs.length() - 2));
            }
            }
        } catch (Throwable e) {
            String error = e.getLocalizedMessage();
            ChatUtils.sendMessage(sender, ConfigManager.getLanguageConfig().getString("lang.errors.dbexec-failed")
                    .replace("%error%", error == null ? "N/A" : error));
            // The stack trace is printed only when the debug setting is non-null.
            if (ConfigManager.debug == null) return;
            e.printStackTrace();
        }
    }
}
