/*
 * Shared connection handling for the plugin's storage, which is either MySQL or a SQLite file at
 * data/database.db. The connection, the MySQL flag, the pending-reconnect flag, the table prefix
 * and the table column map are interface fields, so they are static and shared by every
 * implementation. openConnection picks the backend from mysqlEnabled and stores the result in the
 * shared reference. getConnection hands that connection out, reopening it when a reconnect is
 * pending or the link is dead. createTable creates tables and adds missing columns. backup copies
 * the SQLite file, and disconnect closes and clears the shared connection.
 */
package com.obsavex.playerauctions.database;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.configuration.ConfigurationSection;

public interface Database {

    /**
     * Set by the MySQL setup before the first openConnection; while false, openConnection uses
     * SQLite.
     */
    AtomicBoolean mysqlEnabled = new AtomicBoolean(false);
    AtomicReference<Connection> connection = new AtomicReference<>();
    /**
     * When set, the next getConnection closes the current connection and opens a fresh one, then
     * clears the flag.
     */
    AtomicBoolean reconnectPending = new AtomicBoolean(false);
    AtomicReference<String> tablePrefix = new AtomicReference<>();
    Map<String, String> tableColumns = new HashMap<>();

    void setup();

    void shutdown();

    String getPlayerTableName();

    default String getTablePrefix() {
        return tablePrefix.get();
    }

    default void backup() {
        // Backups apply only to SQLite: nothing happens when backups are disabled or MySQL is
        // enabled.
        if (!LangConfig.getConfig().getBoolean("settings.database.sqlite.backups.enabled") ||
                LangConfig.getConfig().getBoolean("settings.database.mysql.enabled"))
            return;

        int maximum = LangConfig.getConfig().getInt("settings.database.sqlite.backups.maximum");
        try {
            File dataFolder = new File(BasePlugin.getInstance().getDataFolder() + File.separator + "data");
            File dataNew = new File(dataFolder + File.separator + "backups");
            if (!dataNew.exists())
                dataNew.mkdir();

            File[] listFiles = dataNew.listFiles();
            if (listFiles == null) return;

            List<File> backups = new ArrayList<>(Arrays.asList(listFiles));
            // A maximum of -1 means unlimited. Otherwise, once the count reaches the maximum, only
            // the single oldest file (by last-modified time) is removed before the new copy. For
            // example, with maximum 5 and 5 files, one is deleted and a sixth is written.
            if (maximum != -1 && backups.size() >= maximum)
                backups.stream().min(Comparator.comparingLong(File::lastModified)).ifPresent(File::delete);

            // The file is named with semicolons in place of colons in the time, because colons are
            // not allowed in Windows file names.
            Files.copy(new File(dataFolder, "database.db").toPath(),
                    new File(dataNew, new SimpleDateFormat("dd-MM-yyyy HH;mm;ss").format(new Date()) + ".db").toPath());
        } catch (Exception ex) {
            // A missing database.db ends the backup quietly; other errors are printed.
            if (ex instanceof NoSuchFileException) return;
            ex.printStackTrace();
        }
    }

    default Connection openConnection() throws Exception {
        ConfigurationSection config = LangConfig.getConfig().getConfigurationSection("settings.database.mysql");
        if (mysqlEnabled.get() && config != null) {
            try {
                // The newer MySQL driver class is tried first, and the older one is loaded if it
                // is absent.
                Class.forName("com.mysql.cj.jdbc.Driver");
            } catch (ClassNotFoundException ignored) {
                Class.forName("com.mysql.jdbc.Driver");
            }

            // The arguments value is appended straight after the database name with no separator
            // of its own.
            connection.set(DriverManager.getConnection("jdbc:mysql://" + config.getString("hostname") + ":" + config.getString("port") +
                    "/" + config.getString("database") + config.getString("arguments"), config.getString("username"), config.getString("password")));
            Connection connection = Database.connection.get();

            DatabaseMetaData metaData = connection.getMetaData();
            MessageUtils.logMinor("Connected to MySQL database: " + metaData.getURL());
            MessageUtils.logMinor("MySQL version: " + metaData.getDatabaseProductVersion());
            MessageUtils.logMinor("MySQL driver: " + metaData.getDriverName());
            MessageUtils.logMinor("MySQL driver version: " + metaData.getDriverVersion());
            return connection;
        }
        // Also reached when MySQL is enabled but its config section is missing.
        Class.forName("org.sqlite.JDBC");

        File file = new File(BasePlugin.getInstance().getDataFolder() + File.separator + "data", "database.db");

        connection.set(DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath()));
        Connection connection = Database.connection.get();

        DatabaseMetaData metaData = connection.getMetaData();
        MessageUtils.logMinor("Connected to SQLite database: " + metaData.getURL());
        MessageUtils.logMinor("SQLite version: " + metaData.getDatabaseProductVersion());
        MessageUtils.logMinor("SQLite driver: " + metaData.getDriverName());
        MessageUtils.logMinor("SQLite driver version: " + metaData.getDriverVersion());
        return connection;
    }

    default Connection getConnection() throws Exception {
        // Returns null until openConnection has run once; it does not open a first connection.
        if (connection.get() == null) {
            return null;
        }
        if (reconnectPending.get()) {
            connection.get().close();
            reconnectPending.set(false);
            return openConnection();
        }

        boolean result;
        try {
            // With use-is-valid turned off, the thrown Throwable routes the check to isClosed
            // instead of isValid with a one-second timeout.
            if (!LangConfig.getConfig().getBoolean("settings.database.use-is-valid")) throw new Throwable();
            result = !connection.get().isValid(1);
        } catch (Throwable throwable) {
            result = connection.get().isClosed();
        }

        if (result) {
            // Close errors on a dead connection are ignored so the reopen still happens.
            try {
                connection.get().close();
            } catch (Exception ignored) {
            }
            return openConnection();
        }
        return connection.get();
    }

    /**
     * Creates the table from a "name(columns)" statement if it is missing, then adds each column on
     * its own so that a table made by an older version gets the columns it lacks; adding a column
     * that already exists fails and is ignored.
     */
    default void createTable(Connection connection, String statement) throws Exception {
        try (PreparedStatement create = connection.prepareStatement("CREATE TABLE IF NOT EXISTS " + statement)) {
            create.execute();
        }
        // Splits at the first "s(" so that split[0] is the table name without its final s, which
        // is added back in the ALTER statement. For example, "pa_auctions(a INT, b TEXT)" gives
        // "pa_auction" and "a INT, b TEXT)".
        String[] split = statement.split("s\\(");
        // The last entry still holds the bracket that closes the statement.
        String[] columns = split[1].split(",");
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i].trim();
            // The id columns and the trailing PRIMARY KEY(uuid) cannot be added with ADD COLUMN.
            if (column.contains("PRIMARY KEY")) continue;
            try (PreparedStatement alter = connection.prepareStatement("ALTER TABLE " + split[0] + "s ADD COLUMN "
                    + (column.endsWith(")") && i + 1 == columns.length ? column.substring(0, column.length() - 1) : column))) {
                alter.execute();
            } catch (Exception ignored) {
            }
        }
    }

    default void disconnect(Runnable runLater) {
        try {
            if (connection.get() == null) {
                if (runLater != null) runLater.run();
                return;
            }

            // Goes through getConnection, so a pending reconnect or dead link is replaced first
            // and the fresh connection is the one closed.
            getConnection().close();
            connection.set(null);
            // runLater runs only after the shared reference is cleared, and also when there was no
            // connection, but not if closing throws.
            if (runLater != null) runLater.run();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
