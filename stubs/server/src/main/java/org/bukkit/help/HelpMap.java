// Stand-in for the Bukkit API: org.bukkit.help.HelpMap, the server's help topics by name.
package org.bukkit.help;

import java.util.Collection;
import java.util.List;

public interface HelpMap {
    /** Null if there is no topic of that name. */
    HelpTopic getHelpTopic(String topicName);

    Collection<HelpTopic> getHelpTopics();

    /** A topic whose name is already taken is not added. */
    void addTopic(HelpTopic topic);

    /** Plug-in names (or "All") whose commands help.yml leaves out of the index. */
    List<String> getIgnoredPlugins();
}
