package com.obsavex.playerauctions.database;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.schema.DatabaseSchema;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.DebugLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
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

    AtomicBoolean mysqlEnabled = new AtomicBoolean(false);
    AtomicReference<Connection> connection = new AtomicReference<>();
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
        if (!ConfigManager.getConfig().getBoolean("settings.database.sqlite.backups.enabled") ||
                ConfigManager.getConfig().getBoolean("settings.database.mysql.enabled"))
            return;

        int maximum = ConfigManager.getConfig().getInt("settings.database.sqlite.backups.maximum");
        try {
            File dataFolder = new File(BasePlugin.getInstance().getDataFolder() + File.separator + "data");
            File dataNew = new File(dataFolder + File.separator + "backups");
            if (!dataNew.exists())
                dataNew.mkdir();

            File[] listFiles = dataNew.listFiles();
            if (listFiles == null) return;

            List<File> backups = new ArrayList<>(Arrays.asList(listFiles));
            if (maximum != -1 && backups.size() >= maximum)
                backups.stream().min(Comparator.comparingLong(File::lastModified)).ifPresent(File::delete);

            Files.copy(new File(dataFolder, "database.db").toPath(),
                    new File(dataNew, new SimpleDateFormat("dd-MM-yyyy HH;mm;ss").format(new Date()) + ".db").toPath());
        } catch (Exception ex) {
            if (ex instanceof NoSuchFileException) return;
            ex.printStackTrace();
        }
    }

    default Connection openConnection() throws Exception {
        ConfigurationSection config = ConfigManager.getConfig().getConfigurationSection("settings.database.mysql");
        boolean first = connection.get() == null;
        if (mysqlEnabled.get() && config != null) {
            try {
                Class.forName("com.mysql.cj.jdbc.Driver");
            } catch (ClassNotFoundException ignored) {
                Class.forName("com.mysql.jdbc.Driver");
            }

            connection.set(DriverManager.getConnection("jdbc:mysql://" + config.getString("hostname") + ":" + config.getString("port") +
                    "/" + config.getString("database") + config.getString("arguments"), config.getString("username"), config.getString("password")));
            if (first) {
                DatabaseSchema.create();
            }
            Connection connection = Database.connection.get();

            DatabaseMetaData metaData = connection.getMetaData();
            DebugLog.debug("Connected to MySQL database: " + metaData.getURL());
            DebugLog.debug("MySQL version: " + metaData.getDatabaseProductVersion());
            DebugLog.debug("MySQL driver: " + metaData.getDriverName());
            DebugLog.debug("MySQL driver version: " + metaData.getDriverVersion());
            return connection;
        }
        Class.forName("org.sqlite.JDBC");

        File file = new File(BasePlugin.getInstance().getDataFolder() + File.separator + "data", "database.db");

        connection.set(DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath()));
        if (first) {
            DatabaseSchema.create();
        }
        Connection connection = Database.connection.get();

        DatabaseMetaData metaData = connection.getMetaData();
        DebugLog.debug("Connected to SQLite database: " + metaData.getURL());
        DebugLog.debug("SQLite version: " + metaData.getDatabaseProductVersion());
        DebugLog.debug("SQLite driver: " + metaData.getDriverName());
        DebugLog.debug("SQLite driver version: " + metaData.getDriverVersion());
        return connection;
    }

    default Connection getConnection() throws Exception {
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
            if (!ConfigManager.getConfig().getBoolean("settings.database.use-is-valid")) throw new Throwable();
            result = !connection.get().isValid(1);
        } catch (Throwable throwable) {
            result = connection.get().isClosed();
        }

        if (result) {
            return openConnection();
        }
        return connection.get();
    }

    default void disconnect(Runnable runLater) {
        try {
            if (connection.get() == null) {
                if (runLater != null) runLater.run();
                return;
            }

            getConnection().close();
            connection.set(null);
            if (runLater != null) runLater.run();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
