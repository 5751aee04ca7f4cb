/*
 * Lets the console run a raw SQL statement against the plugin's database connection and prints the
 * outcome to the sender. The words after the sub-command are rejoined into the statement text and
 * executed once. The reply is either the update count or one line per row of the result set. Any
 * exception is caught and turned into a localized failure message with the error text filled in.
 */
package com.obsavex.playerauctions.commands.sub.admin;

import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.SenderType;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Arrays;

import org.bukkit.command.CommandSender;

public class DbExecCommand extends SubCommand {

    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();

    public DbExecCommand() {
        super("dbexec");
        // CONSOLE_ONLY limits the command to the console sender type.
        this.setSenderType(SenderType.CONSOLE_ONLY);
        this.setParentCommand(CommandRegistryKeys.getMainCommandName());
        this.setSyntax(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "dbexec-command-syntax"));
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender commandSender = context.getSender();
        String[] args = context.getArgs();
        if (args.length == 1) {
            this.sendUsage(context);
            return;
        }
        // Dropping args[0], the sub-command word, and joining the rest with single spaces rebuilds
        // the SQL, so "dbexec SELECT * FROM t" yields "SELECT * FROM t".
        String[] sub = Arrays.copyOfRange(args, 1, args.length);
        String cmd = String.join(" ", sub);
        try (Statement statement = this.plugin.getConnection().createStatement()) {
            // Statement.execute returns false when the first result is an update count or there is
            // no result, so that branch reports getUpdateCount; true means a ResultSet can be
            // read.
            if (!statement.execute(cmd)) {
                int updateCount = statement.getUpdateCount();
                statement.close();
                ItemUtils.sendFormattedMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.dbexec-successful"), new Placeholders().addPlaceholder("%count%", ItemUtils.formatNumber(updateCount)).addPlaceholder("%cmd%", context.getLabel()));
                return;
            }
            ResultSet resultSet = statement.getResultSet();
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                // Each row becomes one line of the form "Result N: col=value, col=value", with N
                // taken from getRow; an empty result set sends no lines at all.
                StringBuilder stringBuilder = new StringBuilder("%prefix% &bResult " + resultSet.getRow() + ": &e");
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String column = metaData.getColumnName(i);
                    // Values are read by index, so two columns sharing a name each show their own.
                    String value = resultSet.getString(i);
                    stringBuilder.append(column).append("=").append(value).append(", ");
                }
                // Cutting the last two characters removes the trailing ", " left by the column
                // loop.
                ItemUtils.sendMessage(commandSender, stringBuilder.substring(0, stringBuilder.length() - 2));
            }
            statement.close();
        } catch (Throwable exception) {
            // getLocalizedMessage can return null, for example for an exception built without a
            // message, so "N/A" is substituted for the %error% placeholder.
            String message = exception.getLocalizedMessage();
            ItemUtils.sendFormattedMessage(commandSender, LangConfig.getLang(commandSender).getString("lang.errors.dbexec-failed"), new Placeholders().addPlaceholder("%error%", message == null ? "N/A" : message));
            // the stack trace is only printed when the debug logger is set
            if (LangConfig.debug == null) return;
            exception.printStackTrace();
        }
    }
}
