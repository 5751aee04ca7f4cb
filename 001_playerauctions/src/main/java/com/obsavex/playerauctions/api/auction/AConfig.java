/*
 * Holds the shared auction config in an atomic reference, and both fields are implicitly public
 * static final. getInstance runs the consumer at once when a config is set; otherwise it only
 * appends the consumer to apis without running it.
 */
package com.obsavex.playerauctions.api.auction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public interface AConfig {

    AtomicReference<AConfig> instance = new AtomicReference<>();
    List<Consumer<AConfig>> apis = new ArrayList<>();

    static void getInstance(Consumer<AConfig> consumer) {
        AConfig config = instance.get();
        if (config != null) {
            consumer.accept(config);
            return;
        }

        apis.add(consumer);
    }

    void addConfigBlacklist(String type, List<String> blacklist);
}
