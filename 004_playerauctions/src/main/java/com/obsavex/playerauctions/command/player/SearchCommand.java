/*
 * Turns a search subcommand into an open-command call. It joins the arguments, drops the
 * subcommand name and splits off the first matching option flag. It then rebuilds an argument
 * array of the open command name, the configured menu title, "-search", the quoted text and the
 * options, and dispatches that to OpenCommand. tabComplete delegates to OpenCommand for the same
 * menu and removes the search flag from the suggestions.
 */
package com.obsavex.playerauctions.command.player;

import com.obsavex.playerauctions.command.CommandDispatcher;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.List;

public class SearchCommand extends SubCommand {

    /**
     * Read once at construction, so a config change does not reach an existing instance.
     */
    private final String menuTitle;

    public SearchCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "search-command-name"));
        this.setAliases(CommandRegistryKeys.getConfig()
                .getStringList("custom-command-aliases.search-command-aliases")
                .toArray(new String[0]));
        this.setPermissions(new String[]{"pa.search"});
        this.setEnabled(CommandRegistryKeys.getConfig().getBoolean("search-command"));
        this.setParentCommand(CommandRegistryKeys.getMainCommandName());
        this.menuTitle = LangConfig.getMessage(CommandRegistryKeys.getConfig(), "search-command-menu");
        this.setSyntax(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "search-command-syntax"));
    }

    @Override
    public void execute(final CommandContext context) {
        final String[] args = context.getArgs();
        if (args.length < 2) {
            this.sendUsage(context);
            return;
        }
        // Example: args "search", "red", "wool" join to "search red wool", and substring(7) leaves
        // "red wool".
        String search = String.join(" ", args).substring(args[0].length() + 1);
        String options = "";
        // Split any trailing open-command options off the search text
        for (final String key : OpenCommand.getOptions(true).keySet()) {
            // The first key in map iteration order whose "-key" text occurs anywhere wins, even
            // inside a word. Everything from that point becomes options. Example: with a key "k",
            // "red wool -k 2" splits into search "red wool" and options "-k 2".
            if (search.contains("-" + key)) {
                final int index = search.indexOf("-" + key);
                options = search.substring(index).trim();
                search = search.substring(0, index).trim();
                break;
            }
        }

        // Input that holds only options, such as "-k 2", leaves empty search text and shows the
        // usage.
        if (search.trim().isEmpty()) {
            this.sendUsage(context);
            return;
        }

        // When no option matched, options is passed as an empty string in the last slot.
        CommandDispatcher.execute(OpenCommand.class, new CommandContext(context.getSender(),
                context.getLabel(), context.getSubCommand(), new String[] {
                LangConfig.getMessage(CommandRegistryKeys.getConfig(), "open-command-name"),
                this.menuTitle,
                "-search",
                "\"" + search + "\"",
                options
        }));
    }

    @Override
    public List<String> tabComplete(final CommandContext context) {
        // The arguments mirror an open-command call for this menu, with an empty last argument.
        final List<String> list = CommandDispatcher.tabComplete(OpenCommand.class,
                new CommandContext(context.getSender(), context.getLabel(),
                        context.getSubCommand(), new String[] {
                        LangConfig.getMessage(CommandRegistryKeys.getConfig(), "open-command-name"),
                        this.menuTitle,
                        ""
                }));
        // The search flag is always added by execute, so the flag and any suggestion starting with
        // it are removed.
        list.removeIf(option -> option.startsWith("-search"));
        return list;
    }
}
