// Stand-in for the Bukkit API: org.bukkit.help.IndexHelpTopic, a help topic listing other topics (e.g. a plug-in's commands).
package org.bukkit.help;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class IndexHelpTopic extends HelpTopic {
    protected String permission;
    protected String preamble;
    protected Collection<HelpTopic> allTopics;

    public IndexHelpTopic(String name, String shortText, String permission, Collection<HelpTopic> topics, String preamble) {
        this.name = name;
        this.shortText = shortText == null ? "" : shortText;
        this.permission = permission;
        this.preamble = preamble;
        this.allTopics = new ArrayList<>(topics);
    }

    /** The console sees every index; others need the permission, if there is one. */
    @Override
    public boolean canSee(CommandSender sender) {
        return sender instanceof ConsoleCommandSender || permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** The preamble, then "name: short text" for each topic the sender can see. */
    @Override
    public String getFullText(CommandSender sender) {
        StringBuilder text = new StringBuilder();
        if (preamble != null && !preamble.isEmpty()) text.append(preamble).append('\n');
        for (HelpTopic topic : allTopics) {
            if (topic.canSee(sender)) text.append(topic.getName()).append(": ").append(topic.getShortText()).append('\n');
        }
        return text.toString().trim();
    }
}
