/*
 * Converts arrays of ItemStacks to and from byte arrays or Base64 text. Each stack becomes one map
 * in one of three formats, chosen on write: ProtocolLib string bytes under "moddedItem", Paper's
 * byte form under "paper", or Bukkit's serialize() map with the meta map nested under "meta". A
 * null stack becomes an empty map. The map array goes through BukkitObjectOutputStream and is read
 * back with BukkitObjectInputStream, and decoding picks the format for each entry by which key is
 * present. A stack that can't be rebuilt decodes as null, and a payload that can't be read decodes
 * as a one-element null array.
 */
package com.obsavex.playerauctions.utils;

import com.comphenix.protocol.utility.StreamSerializer;
import com.obsavex.playerauctions.api.utils.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class ItemStackSerializer {

    /**
     * Set once by the static block and read by serializeItemStacks: true only when ProtocolLib
     * loads and "settings.use-modded-serialization" is true, otherwise false.
     */
    private static boolean useModdedSerialization;

    static {
        try {
            // Without ProtocolLib this call throws a linkage error, which the catch swallows, so
            // the flag stays false and the config is never read.
            StreamSerializer.getDefault(); // test if protocol lib is present
            useModdedSerialization = LangConfig.getConfig().getBoolean("settings.use-modded-serialization");
        } catch (Throwable ignored) {
        }
        try {
            // Turns off log4j output for ConfigurationSerialization, which is used to rebuild meta
            // at the ItemMeta step; the catch covers servers where log4j core is absent.
            Configurator.setLevel(ConfigurationSerialization.class, Level.OFF);
        } catch (Throwable ignored) {
        }
    }


    /**
     * Undoes serializeItemStacks index by index, so the result has the same length as the input.
     * Format keys are taken out with remove, so in the last branch the "meta" entry is already
     * gone when the stack itself is deserialized.
     */
    private static ItemStack[] deserializeItemStacks(Map<String, Object>[] base64) throws NullPointerException, IOException {
        ItemStack[] itemStacks = new ItemStack[base64.length];
        for (int i = 0; i <  itemStacks.length; i++) {
            Map<String, Object> map = base64[i];
            // An empty map is the marker that serializeItemStacks writes for a null slot.
            if (map.size() == 0) {
                itemStacks[i] = null;
                continue;
            }
            byte[] bytes = (byte[]) map.remove("moddedItem");
            if (bytes != null) {
                try {
                    // new String(bytes) uses the platform charset, matching getBytes() in
                    // serializeItemStacks.
                    itemStacks[i] = StreamSerializer.getDefault().deserializeItemStack(new String(bytes));
                    if (LangConfig.debug != null)
                        MessageUtils.logMinor("Deserialized item stack using ProtocolLib method for " + itemStacks[i]);
                } catch (Throwable e) {
                    if (LangConfig.debug != null)
                        MessageUtils.logMinor("Failed to deserialize item stack: " + map + " at index " + i + " because the item was serialized using ProtocolLib. Please use the latest version of ProtocolLib.");
                    itemStacks[i] = null;
                }
                continue;
            }
            bytes = (byte[]) map.remove("paper");
            if (bytes != null) { // serialized with paper...?
                try {
                    itemStacks[i] = ItemStack.deserializeBytes(bytes);
                    if (LangConfig.debug != null)
                        MessageUtils.logMinor("Deserialized item stack using deserializeBytes method by Paper for " + itemStacks[i]);
                } catch (Throwable e) {
                    if (LangConfig.debug != null)
                        MessageUtils.logMinor("Failed to deserialize item stack: " + map + " at index " + i + " because the item was serialized with a newer version of the server and Paper. Please update your server to the latest version and to Paper.");
                    itemStacks[i] = null;
                }
                continue;
            }
            if (!map.containsKey("meta")) {
                try {
                    itemStacks[i] = ItemStack.deserialize(map);
                    if (LangConfig.debug != null)
                    MessageUtils.logMinor("Deserialized item stack using deserialize method for " + itemStacks[i]);
                } catch (Throwable e) {
                    if (LangConfig.debug != null)
                        MessageUtils.logMinor("Failed to deserialize item stack: " + map + " at index " + i + " because the item was serialized with a newer version of the server. Please update your server to the latest version.");
                    itemStacks[i] = null;
                }
                continue;
            }
            try {
                // The meta map is copied and given an "==" entry because
                // ConfigurationSerialization.deserializeObject picks the class to build from that
                // key.
                Map<String, Object> metaStuff = new HashMap<>((Map<String, Object>) map.remove("meta"));
                metaStuff.put("==", "ItemMeta");
                ItemStack itemStack = ItemStack.deserialize(map);
                itemStack.setItemMeta((ItemMeta) ConfigurationSerialization.deserializeObject(metaStuff));
                itemStacks[i] = itemStack;
            } catch (Throwable e) {
                // Unlike the other branches, this failure is logged whatever the debug level is.
                MessageUtils.logMinor("Failed to deserialize item stack: " + map + " at index " + i + " because its meta could not be rebuilt: " + e);
                itemStacks[i] = null;
            }
        }
        return itemStacks;
    }

    /**
     * Builds one map per slot, following the same index order that deserializeItemStacks reads
     * back.
     */
    private static Map<String, Object>[] serializeItemStacks(ItemStack[] itemStacks) throws IOException {
        Map<String, Object>[] base64 = new Map[itemStacks.length];
        for (int i = 0; i < itemStacks.length; i++) {
            ItemStack itemStack = itemStacks[i];
            if (itemStack == null) {
                base64[i] = new HashMap<>();
                continue;
            }
            if (useModdedSerialization) {// serialize with protocollib
                base64[i] = new HashMap<>();
                base64[i].put("moddedItem", StreamSerializer.getDefault().serializeItemStack(itemStack).getBytes());
                if (LangConfig.debug != null)
                MessageUtils.logMinor("Serialized item stack using ProtocolLib method for " + itemStack);
            } else {
                try {
                    base64[i] = new HashMap<>();
                    // serializeAsBytes exists only on Paper, so on other servers this throws and
                    // the catch falls back to Bukkit's map form.
                    base64[i].put("paper", itemStack.serializeAsBytes());
                    if (LangConfig.debug != null)
                        MessageUtils.logMinor("Serialized item stack using serializeAsBytes method by Paper for " + itemStack);
                } catch (Throwable ignored) { // serialize without paper
                    // The meta is stored under "meta" as its own serialized map, which the decoder
                    // turns back into ItemMeta.
                    base64[i] = itemStack.serialize();
                    if (itemStack.hasItemMeta())
                        base64[i].put("meta", itemStack.getItemMeta().serialize());
                    if (LangConfig.debug != null)
                        MessageUtils.logMinor("Serialized item stack using serialize method for " + itemStack);
                }
            }
        }
        //logging
        for (Map<String, Object> mapStuff : base64) {
            // Logs every key and value of every map through logMinor, including empty maps for
            // null slots, which log nothing.
            mapStuff.forEach((string, object) -> MessageUtils.logMinor(string + " " + object));
        }
        return base64;
    }

    /**
     * Base64 form of toBytes; it throws the same IllegalStateException on failure.
     */
    public static String encodeToBase64(ItemStack... stack) {
        return Base64.getEncoder().encodeToString(toBytes(stack));
    }

    /**
     * Any failure, including one from a single stack, is rethrown as IllegalStateException; the
     * stack trace is printed only at LogLevel.MINOR.
     */
    public static byte[] toBytes(ItemStack... stack) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream bukkitObjectOutputStream = new BukkitObjectOutputStream(outputStream);
            bukkitObjectOutputStream.writeObject(serializeItemStacks(stack));
            bukkitObjectOutputStream.flush();
            bukkitObjectOutputStream.close();
            return outputStream.toByteArray();
        } catch (Throwable e) {
            if (LangConfig.debug == LogLevel.MINOR) e.printStackTrace();
            throw new IllegalStateException("Failed to serialize item stack", e);
        }
    }

    public static ObjectInputStream createInputStream(final byte[] data) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        BukkitObjectInputStream bukkitObjectInputStream = new BukkitObjectInputStream(inputStream);
        try {
            // The catch covers runtimes where a filter can't be set on this stream.
            bukkitObjectInputStream.setObjectInputFilter(info -> ObjectInputFilter.Status.ALLOWED); // let every class through the filter
        } catch (Throwable ignored) {
        }
        return bukkitObjectInputStream;
    }

    /**
     * Never throws and never returns null: on any read or cast failure it logs the message and
     * returns an array holding one null.
     */
    public static ItemStack[] fromBytes(final byte[] data) {
        try {
            ObjectInputStream bukkitObjectInputStream = createInputStream(data);
            return deserializeItemStacks((Map<String, Object>[]) bukkitObjectInputStream.readObject());
        } catch (Throwable e) {
            if (LangConfig.debug == LogLevel.MINOR) e.printStackTrace();
            MessageUtils.logMinor(e.getMessage());
        }
        return new ItemStack[]{null};

    }

    /**
     * A null string gives the same one-null array as a failed read; invalid Base64 makes decode
     * throw before fromBytes runs.
     */
    public static ItemStack[] decodeFromBase64(String base64) {
        if (base64 == null) {
            return new ItemStack[]{null};
        }
        return fromBytes(Base64.getDecoder().decode(base64));
    }
}
