// Stand-in for the Bukkit API: org.bukkit.help.GenericCommandHelpTopic, the help topic of one command.
package org.bukkit.help;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class GenericCommandHelpTopic extends HelpTopic {
    protected Command command;

    /** Name "/label"; the short text is the first line of the description; the full text adds usage and aliases. */
    public GenericCommandHelpTopic(Command command) {
        this.command = command;
        this.name = command.getLabel().startsWith("/") ? command.getLabel() : "/" + command.getLabel();
        String description = command.getDescription();
        int newline = description.indexOf('\n');
        this.shortText = newline == -1 ? description : description.substring(0, newline);
        StringBuilder text = new StringBuilder("Description: ").append(description)
                .append("\nUsage: ").append(command.getUsage().replace("<command>", name.substring(1)));
        if (!command.getAliases().isEmpty()) text.append("\nAliases: ").append(String.join(", ", command.getAliases()));
        this.fullText = text.toString();
    }

    @Override
    public boolean canSee(CommandSender sender) {
        return command.testPermissionSilent(sender);
    }
}
