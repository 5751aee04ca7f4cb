package com.obsavex.playerauctions.database;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.utils.AsyncStarter;
import com.obsavex.playerauctions.utils.MessageUtils;

public class MySqlSetup {

    public final String serverName;

    public MySqlSetup(BasePlugin plugin, AuctionCore database) throws Exception {
        MessageUtils.info("MySQL database is enabling...");
        Database.mysqlEnabled.set(true);

        this.serverName = AsyncStarter.getString(AsyncStarter.getConfig(), "settings.database.mysql.server-name");
        database.openConnection();
    }

}
