/*
 * Switches the shared storage state to MySQL and opens the first connection. The flag is set
 * before openConnection so that the call takes its MySQL branch, and a failed connection
 * propagates out of the constructor.
 */
package com.obsavex.playerauctions.database;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

public class MySqlSetup {

    /**
     * This server's name, read from the MySQL settings.
     */
    public final String serverName;

    public MySqlSetup(BasePlugin plugin, AuctionPlugin database) throws Exception {
        MessageUtils.logInfo("MySQL database is enabling...");
        Database.mysqlEnabled.set(true);

        this.serverName = LangConfig.getMessage(LangConfig.getConfig(), "settings.database.mysql.server-name");
        database.openConnection();
    }

}
