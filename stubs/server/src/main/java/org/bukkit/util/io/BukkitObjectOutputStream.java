// Stand-in for the Bukkit API: org.bukkit.util.io.BukkitObjectOutputStream, writes ConfigurationSerializable objects (e.g. ItemStack) too.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (!(obj instanceof Serializable) && obj instanceof ConfigurationSerializable serializable) {
            return Wrapper.of(serializable);
        }
        return super.replaceObject(obj);
    }
}
