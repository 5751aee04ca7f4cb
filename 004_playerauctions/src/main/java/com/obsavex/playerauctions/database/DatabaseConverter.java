/*
 * Copies auctions, players and recent auctions from the other storage backend into the active one,
 * then restarts the server. While MySQL is the active backend, the source is the SQLite file;
 * otherwise the source is MySQL. The source connection is held privately here, and writes go
 * through the plugin's shared connection. convert schedules the whole job on an async task and
 * returns at once. Each table is read with SELECT * and each row is written with an insert that
 * skips rows whose keys already exist. A row that fails is printed and skipped; a failure outside
 * the row loops stops the job before the restart.
 */
package com.obsavex.playerauctions.database;

import com.obsavex.playerauctions.PlayerAuctions;
import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

public class DatabaseConverter {

    private final BasePlugin plugin;
    private final AuctionPlugin database;
    /**
     * The source connection, opened lazily by getConnection and closed when the conversion task
     * ends.
     */
    private Connection connection;
    public DatabaseConverter(BasePlugin plugin, AuctionPlugin database) {
        this.plugin = plugin;
        this.database = database;
    }

    public boolean convert() {
        // Returns false when conversion is not enabled in the config. Otherwise it returns true
        // once the task is scheduled, before any data has moved.
        if (!LangConfig.getConfig().getBoolean("settings.database.convert")) return false;

        plugin.getPluginScheduler().runTaskAsync((pluginTask) -> {
            PlayerAuctions.converting = true;
            try {
                MessageUtils.logInfo("Converting data to a different database this might take a while...");

                /*
                    Auction table
                 */
                ResultSet result = this.getConnection()
                        .prepareStatement("SELECT * FROM " + database.getTablePrefix() + "auctions").executeQuery();
                while (result.next()) {
                    try {
                        // SQLite spells the duplicate-skipping insert "INSERT OR IGNORE" and MySQL
                        // "INSERT IGNORE", so only the "OR " is switched in.
                        PreparedStatement statement = database.getConnection().prepareStatement("INSERT " +
                                ((!Database.mysqlEnabled.get()) ? "OR " : "") + "IGNORE INTO " + database.getTablePrefix() +
                                "auctions(uuid, price, currency, expire, expired, item, bidding, bidder, date, random_sort, world" +
                                (Database.mysqlEnabled.get() ? ", server" : "") + ") " +
                                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" + (Database.mysqlEnabled.get() ? ", ?" : "") + ")");
                        statement.setString(1, result.getString("uuid"));
                        statement.setString(2, result.getString("price"));
                        statement.setString(3, result.getString("currency"));
                        statement.setLong(4, result.getLong("expire"));
                        statement.setBoolean(5, result.getBoolean("expired"));
                        statement.setBytes(6, result.getBytes("item"));
                        statement.setBoolean(7, result.getBoolean("bidding"));
                        statement.setString(8, result.getString("bidder"));
                        statement.setLong(9, result.getLong("date"));
                        statement.setLong(10, result.getLong("random_sort"));
                        statement.setString(11, result.getString("world"));
                        // Only MySQL has the server column; rows from SQLite were made on this server.
                        if (Database.mysqlEnabled.get()) statement.setString(12, ItemUtils.getServerName(database));
                        statement.executeUpdate();
                        statement.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                result.getStatement().close();

                // Extra player columns are read from the shared tableColumns definition. Each ",
                // "-separated entry is cut to its first word, the column name, so "foo TEXT, bar
                // INT" gives foo and bar.
                List<String> columns = new ArrayList<>();
                for (String column : Database.tableColumns.get(database.getPlayerTableName()).split(", ")) {
                    columns.add(column.split(" ")[0]);
                }

                /*
                    Player table
                 */
                result = this.getConnection()
                        .prepareStatement("SELECT * FROM " + database.getPlayerTableName() + "").executeQuery();
                while (result.next()) {
                    try {
                        PreparedStatement statement = database.getConnection().prepareStatement("INSERT " +
                                ((!Database.mysqlEnabled.get()) ? "OR " : "") + "IGNORE INTO " + database.getPlayerTableName() +
                                "(uuid, name, made_offline, messages, logs, static_auctions, last_known_limit, blacklisted_players, backpack, " + String.join(", ", columns) + ") " +
                                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                                columns.stream().map(player -> "?").collect(Collectors.joining(", ")) + ")");
                        statement.setString(1, result.getString("uuid"));
                        statement.setString(2, result.getString("name"));
                        statement.setString(3, result.getString("made_offline"));
                        statement.setString(4, result.getString("messages"));
                        statement.setString(5, result.getString("logs"));
                        statement.setLong(6, result.getLong("static_auctions"));
                        statement.setLong(7, result.getLong("last_known_limit"));
                        statement.setString(8, result.getString("blacklisted_players"));
                        statement.setBytes(9, result.getBytes("backpack"));

                        for (int i = 0; i < columns.size(); i++) {
                            // Extra columns are bound as strings from parameter 10 onward. With
                            // foo and bar, foo goes to 10 and bar to 11.
                            statement.setString(i + 10, result.getString(columns.get(i)));
                        }
                        statement.executeUpdate();
                        statement.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                result.getStatement().close();

                /*
                    Recent table
                 */
                result = this.getConnection()
                        .prepareStatement("SELECT * FROM " + database.getTablePrefix() + "recents").executeQuery();
                while (result.next()) {
                    try {
                        PreparedStatement statement = database.getConnection().prepareStatement("INSERT " +
                                ((!Database.mysqlEnabled.get()) ? "OR " : "") + "IGNORE INTO " + database.getTablePrefix() +
                                "recents(auctionID, uuid, target, price, currency, item, recent, date, world" +
                                (Database.mysqlEnabled.get() ? ", server" : "") + ") " +
                                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?" + (Database.mysqlEnabled.get() ? ", ?" : "") + ")");
                        statement.setLong(1, result.getLong("auctionID"));
                        statement.setString(2, result.getString("uuid"));
                        statement.setString(3, result.getString("target"));
                        // In the recents table the price is copied as a double, while the auctions
                        // table copies it as a string.
                        statement.setDouble(4, result.getDouble("price"));
                        statement.setString(5, result.getString("currency"));
                        statement.setBytes(6, result.getBytes("item"));
                        statement.setString(7, result.getString("recent"));
                        statement.setLong(8, result.getLong("date"));
                        statement.setString(9, result.getString("world"));
                        if (Database.mysqlEnabled.get()) statement.setString(10, ItemUtils.getServerName(database));
                        statement.executeUpdate();
                        statement.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                result.getStatement().close();
            } catch (Exception exception) {
                exception.printStackTrace();
                // On failure the job ends here, so the server is not restarted; the finally block
                // still closes the source.
                return;
            } finally {
                try {
                    if (this.connection != null) this.connection.close();
                } catch (Exception ignored) {
                }
            }
            MessageUtils.logInfo("Data has now been converted, restarting server...");
            // The restart command is dispatched through the scheduler's runTask rather than from
            // the async task.
            plugin.getPluginScheduler().runTask(() -> {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "restart");
            });
        });

        return true;
    }

    public void connect() throws Exception {
        ConfigurationSection config = LangConfig.getConfig().getConfigurationSection("settings.database.mysql");

        // Picks the opposite of the active backend as the source: MySQL when MySQL is not active
        // and its config section exists, otherwise the SQLite file.
        if (!Database.mysqlEnabled.get() && config != null) {
            this.connection = DriverManager.getConnection("jdbc:mysql://" + config.getString("hostname") + ":" + config.getInt("port") +
                            "/" + config.getString("database") + config.getString("arguments"), config.getString("username"), config.getString("password"));
            return;
        }

        Class.forName("org.sqlite.JDBC");

        File file = new File(plugin.getDataFolder() + File.separator + "data", "database.db");
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    public Connection getConnection() throws Exception {
        if (connection == null) {
            connect();
            return connection;
        }

        boolean result;
        try {
            // A timeout of 0 means isValid waits without a limit; if the check throws, isClosed
            // decides instead.
            result = !connection.isValid(0);
        } catch (Throwable throwable) {
            result = connection.isClosed();
        }

        if (result) {
            this.connection.close();
            connect();
        }

        return connection;
    }
}
