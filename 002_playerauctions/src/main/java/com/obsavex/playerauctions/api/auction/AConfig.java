package com.obsavex.playerauctions.api.auction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public interface AConfig {

    AtomicReference<AConfig> instance = new AtomicReference<>();
    List<Consumer<AConfig>> apis = new ArrayList<>();

    /**
     * Get the instance of the Auctions config api,
     * being called as a consumer, if already initialized,
     * the consumer gets called instantly.
     *
     * @param consumer called with the config instance.
     */
    static void getInstance(Consumer<AConfig> consumer) {
        AConfig instance = AConfig.instance.get();
        if (instance != null) {
            consumer.accept(instance);
            return;
        }
        apis.add(consumer);
    }


    /**
     * Add an blacklisted path, blacklisting the file from configReloads
     * effective in settings config.
     *
     * @param saveTo save location of the file.
     * @param path path to go a specific section, example: "setting" YML: "setting: test" -> "Setting.test"
     */
    void addConfigBlacklist(String saveTo, List<String> path);

}
