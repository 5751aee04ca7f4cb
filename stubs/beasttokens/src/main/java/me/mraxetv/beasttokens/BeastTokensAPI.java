// Stand-in for the BeastTokens API: me.mraxetv.beasttokens.BeastTokensAPI, the entry point to the tokens manager.
package me.mraxetv.beasttokens;

import me.mraxetv.beasttokens.api.handlers.TokensManager;

public final class BeastTokensAPI {

    private static final TokensManager TOKENS_MANAGER = new TokensManager();

    private BeastTokensAPI() {
    }

    public static TokensManager getTokensManager() {
        return TOKENS_MANAGER;
    }
}
