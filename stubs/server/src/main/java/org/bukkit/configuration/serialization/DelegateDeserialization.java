// Stand-in for the Bukkit API: org.bukkit.configuration.serialization.DelegateDeserialization, serialize a class under the alias of another that rebuilds it.
package org.bukkit.configuration.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DelegateDeserialization {
    /** The class whose alias (and deserialize method) stands for the annotated one. */
    Class<? extends ConfigurationSerializable> value();
}
