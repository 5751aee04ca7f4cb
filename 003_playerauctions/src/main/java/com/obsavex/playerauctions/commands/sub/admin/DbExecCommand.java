/*
 * Runs one SQL statement, typed after the dbexec word, on the plugin's database connection and
 * echoes the outcome to the console. A statement without a result set reports its update count; a
 * query prints one line per row, listing every column as name=value. Any failure from getting the
 * connection to reading rows is caught and reported through the dbexec-failed language message.
 */
package com.obsavex.playerauctions.commands.sub.admin;

import com.obsavex.playerauctions.commands.Config;
import com.obsavex.playerauctions.lib.command.core.CommandArgs;
import com.obsavex.playerauctions.lib.command.core.CommandSettings;
import com.obsavex.playerauctions.lib.command.core.base.CommandBase;
import com.obsavex.playerauctions.expansion.AuctionManager;
import com.obsavex.playerauctions.utils.Log;
import com.obsavex.playerauctions.utils.PluginConfig;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.bukkit.command.CommandSender;

/**
 * Console command for running sql statements on the database.
 */
public class DbExecCommand extends CommandBase {

    private final AuctionManager database;

    public DbExecCommand() {
        super("dbexec");
        this.database = AuctionManager.getInstance();
        this.setUseType(CommandSettings.CONSOLE_ONLY);
        this.setDoNotRegister(Config.getDoNotRegister());
        this.setSyntax(PluginConfig.getString(Config.getConfig(), "dbexec-command-syntax"));
    }

    @Override
    public void execute(CommandArgs args) {
        final CommandSender sender = args.getSender();
        final String[] arguments = args.getArguments();
        // Only the sub-command word was given, so there is no SQL to run.
        if (arguments.length == 1) {
            sendSyntax(args); return;
        }
        // The SQL is the joined arguments minus the sub-command word and its space, so dbexec
        // SELECT 1 runs SELECT 1.
        final String command = String.join(" ", arguments)
            .substring(arguments[0].length() + 1);
        
        // try-with-resources closes the Statement, and by JDBC closing a Statement also closes its
        // current ResultSet.
        try (final Statement statement = this.database.getConnection().createStatement()) {
            // execute returns false when the first result is an update count or there is no
            // result, so getUpdateCount then gives the affected row count.
            if (!statement.execute(command)) {
                final int count = statement.getUpdateCount();
                Log.send(sender, PluginConfig.getString(PluginConfig.getLanguageConfig(sender),
                    "lang.dbexec-successful").replace("%count%", Log.formatNumber(count))
                    .replace("%cmd%", args.getLabel()));
                return;
            }

            final ResultSet results = statement.getResultSet();
            final ResultSetMetaData metaData = results.getMetaData();
            while (results.next()) {
                final StringBuilder result = new StringBuilder("%prefix% &bResult " +
                    results.getRow() + ": &e");
                // JDBC columns are numbered from 1. A row holding id 7 and name x prints Result 1:
                // id=7, name=x, with the final ", " trimmed off.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    final String column = metaData.getColumnName(i);
                    result.append(column).append("=")
                        .append(results.getString(column)).append(", ");
                }
                Log.send(sender, result.substring(0, result.length() - 2));
            }

        } catch (Throwable throwable) {
            // Throwable is caught so that any error or exception reaches the sender as a message;
            // a null message prints as N/A.
            final String msg = throwable.getLocalizedMessage();
            Log.send(sender, PluginConfig.getLanguageConfig(sender).getString("lang.errors.dbexec-failed")
                .replace("%error%", msg == null ? "N/A" : msg));
            // The stack trace is printed only when the debug setting is present.
            if (PluginConfig.debug != null) throwable.printStackTrace();
        }
    }
}
