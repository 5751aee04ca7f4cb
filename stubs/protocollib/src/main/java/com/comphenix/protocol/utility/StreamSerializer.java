// Stand-in for ProtocolLib's API: com.comphenix.protocol.utility.StreamSerializer, item stacks to and from text
// (here Base64 of the server's own item bytes, ItemStack.serializeAsBytes).
package com.comphenix.protocol.utility;

import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;

public class StreamSerializer {
    private static final StreamSerializer DEFAULT = new StreamSerializer();

    public static StreamSerializer getDefault() {
        return DEFAULT;
    }

    /** Base64 text that deserializeItemStack reads back. */
    public String serializeItemStack(ItemStack stack) throws IOException {
        try {
            return Base64.getEncoder().encodeToString(stack.serializeAsBytes());
        } catch (RuntimeException ex) {
            throw new IOException("Cannot serialize " + stack, ex);
        }
    }

    /** The stack that serializeItemStack wrote; an IllegalArgumentException for other text. */
    public ItemStack deserializeItemStack(String input) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(input));
    }
}
