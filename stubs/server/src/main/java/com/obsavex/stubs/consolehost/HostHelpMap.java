// Stand-in for the server's help map (SimpleHelpMap): topics by name, ignoring case; no help.yml, so no plug-in is ignored.
package com.obsavex.stubs.consolehost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;

final class HostHelpMap implements HelpMap {
    private final Map<String, HelpTopic> topics = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    @Override
    public synchronized HelpTopic getHelpTopic(String topicName) {
        return topics.get(topicName);
    }

    @Override
    public synchronized Collection<HelpTopic> getHelpTopics() {
        return new ArrayList<>(topics.values());
    }

    @Override
    public synchronized void addTopic(HelpTopic topic) {
        topics.putIfAbsent(topic.getName(), topic);
    }

    @Override
    public List<String> getIgnoredPlugins() {
        return new ArrayList<>();
    }
}
