/*
 * Puts player skins on head items shown in menus. setup runs once: it uses reflection to find the
 * server's session service, its profile-filling method and a serializer method, and it settles
 * onlineMode from the skull setting or the server's proxy configs. Entries in pendingOwners are
 * keyed by a stack's hashCode. A ProfileCache wraps a copy of such a stack, and applyOwner takes
 * the matching entry and writes the owner by name, by OfflinePlayer, or by a filled GameProfile
 * kept per UUID. The static fields are shared by every instance.
 */
package com.obsavex.playerauctions.gui.base.item;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.obsavex.playerauctions.gui.InventoryManager;
import com.obsavex.playerauctions.gui.base.config.MessageKeys;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.skin.SkinCache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;

import net.minecraft.server.Services;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class ProfileCache {
    /**
     * Filled GameProfiles by UUID; applyOwner queries the session service only for a UUID not yet
     * present, so later heads for the same player reuse the stored profile.
     */
    public static final HashMap<UUID, GameProfile> profileCache = new HashMap<>();
    /**
     * Each entry is removed when it is read, so one entry serves a single applyOwner call.
     */
    public static final HashMap<Integer, OwnerInfo> pendingOwners = new HashMap<>();
    private static Field profileField;
    private static Field serializedProfileField;
    private static Method fillProfileMethod;
    private static Object sessionService;
    /**
     * One of three states chosen in setup: true fills profiles through the session service, false
     * sets the owner through Bukkit's OfflinePlayer, and null keeps the plain-name path.
     */
    private static Boolean onlineMode;
    private static java.lang.reflect.Method serializeMethod;
    private static Class<?> profileType;
    private final ItemStack stack;
    private final InventoryManager holder;

    public ProfileCache(ItemStack stack, InventoryManager holder) {
        // The copy is what gets its meta changed and is returned; the caller's stack is left as it
        // was.
        this.stack = stack != null ? stack.clone() : null;
        this.holder = holder;
    }

    public ItemStack applyOwner() {
        if (stack == null) return null;
        OwnerInfo info = pendingOwners.remove(stack.hashCode());

        if (info == null) {
            holder.getSettings().log(MessageKeys.DEBUG, "Owner null! " + stack.hashCode() + " " + stack);
            return null;
        }

        holder.getSettings().log(MessageKeys.DEBUG, "Skull owner: " + info.getName());
        holder.getSettings().log(MessageKeys.DEBUG, "Skull UUID: " + info.getUuid());

        String skullPrefix = holder.getSettings().get(MessageKeys.SKULL_PREFIX, null);
        SkullMeta cachedMeta = (SkullMeta) stack.getItemMeta();
        try {
            // Order of checks: a named owner carrying the skull prefix, or any named owner when
            // onlineMode is null, is handled here; a named owner in ONLINE_BUKKIT mode goes to the
            // next branch; everything else, including a null name, falls through to the session
            // service path below.
            if (info.getName() != null && (info.hasPrefix(skullPrefix) || onlineMode == null)) {
                holder.getSettings().log(MessageKeys.DEBUG, "Setting as offline...");
                SkinCache.cacheSkin(info.getUuid());
                // profileField is set only by findProfileFields on the session service path, so
                // until that path has run once, setProfile returns false here and the owner name
                // with the prefix removed is used instead.
                if (!setProfile(cachedMeta, profileCache.get(info.getUuid()))) {
                    cachedMeta.setOwner(info.stripPrefix(skullPrefix));
                }

                stack.setItemMeta(cachedMeta);
                return stack;
            } else if (info.getName() != null && onlineMode != null && !onlineMode) {
                holder.getSettings().log(MessageKeys.DEBUG, "Setting as online bukkit...");
                try {
                    // Any throwable from setOwningPlayer falls back to setting the plain name.
                    cachedMeta.setOwningPlayer(Bukkit.getOfflinePlayer(info.getUuid()));
                } catch (Throwable throwable) {
                    cachedMeta.setOwner(info.getName());
                }
                stack.setItemMeta(cachedMeta);

                return stack;
            }

            // Without a fill method from setup, or without a UUID, no profile can be fetched, so
            // null is returned and the stack is left unchanged.
            if (fillProfileMethod == null || info.getUuid() == null) return null;
            holder.getSettings().log(MessageKeys.DEBUG, "Setting as online...");
            findProfileFields(cachedMeta.getClass());

            if (!profileCache.containsKey(info.getUuid())) {
                // The profile starts with a fixed name and the owner's UUID; fillProfileProperties
                // then loads its properties from the session service before the profile is stored.
                GameProfile profile = new GameProfile(info.getUuid(), "MHF_Steve");
                fillProfileMethod.invoke(sessionService, profile, true);
                profileCache.put(info.getUuid(), profile);
            }

            setProfile(cachedMeta, profileCache.get(info.getUuid()));
        } catch (Throwable throwable) {
            // Reflection wraps errors thrown inside the invoked method, so the cause is checked:
            // an authentication or argument failure returns null, while any other error is printed
            // and the stack is still returned with whatever meta was set so far.
            if (throwable.getCause() instanceof AuthenticationException || throwable.getCause() instanceof IllegalArgumentException) {
                holder.getSettings().log(MessageKeys.DEBUG, throwable.getLocalizedMessage());
                return null;
            }

            throwable.printStackTrace();
        }

        stack.setItemMeta(cachedMeta);
        return stack;
    }

    public boolean setProfile(SkullMeta meta, GameProfile profile) throws Exception {
        // Returns false when either field is missing or there is no profile, which lets the caller
        // fall back to a name.
        if (profileField == null || serializedProfileField == null || profile == null) return false;
        profileField.set(meta, profile);

        // The serializer found in setup is called with a null target, so it must be static; it
        // receives a fresh profileType instance and the profile, and its result fills the second
        // field alongside the raw profile.
        Object weird = serializeMethod.invoke(null, profileType.newInstance(), profile);
        serializedProfileField.set(meta, weird);
        return true;
    }

    @SuppressWarnings("UnstableApiUsage")
    public static void setup(String skull, Class<?> serverClass, Class<?> profile, Class<?> minecraftSessionClass) {

        try {
            // The Bukkit server is cast to serverClass and its getServer method is invoked, giving
            // the underlying server object that the session service is read from.
            Object server = serverClass.getMethod("getServer").invoke(serverClass.cast(Bukkit.getServer()));
            findSessionService(server);
            fillProfileMethod = sessionService.getClass().getMethod("fillProfileProperties", GameProfile.class, boolean.class);
            profileType = profile;
            // The serializer is the first public method of minecraftSessionClass that takes
            // exactly (profileType, GameProfile).
            for (java.lang.reflect.Method method : minecraftSessionClass.getMethods()) {
                Class<?>[] classes = method.getParameterTypes();
                if (classes.length == 2 && classes[0].equals(profileType) && classes[1].equals(GameProfile.class)) {
                    serializeMethod = method;
                    break;
                }
            }
        } catch (Throwable throwable) {
            // A failure here is only logged; fillProfileMethod then stays null, which makes
            // applyOwner's session service path return null.
            InventoryManager.getInstance().getSettings().log(MessageKeys.DEBUG, throwable.getLocalizedMessage());
        }

        InventoryManager.getInstance().getSettings().log(MessageKeys.DEBUG, "Skin handler: " + skull);
        // Explicit setting names pick the mode directly; any other value detects it from the
        // server.
        switch (skull.toUpperCase()) {
            case "ONLINE":
                onlineMode = true;
                break;
            case "ONLINE_BUKKIT":
                onlineMode = false;
                break;
            case "OFFLINE":
                onlineMode = null;
                break;
            default:
                // When the server is not in online mode, the proxy flag in the newer Paper global
                // config is tried first, then the older Paper field; a true flag gives true, and
                // anything else gives null.
                if (Bukkit.getOnlineMode()) {
                    onlineMode = true;
                    break;
                }
                try {
                    Class<?> cl = Class.forName("io.papermc.paper.configuration.GlobalConfiguration");
                    Object obj = cl.getMethod("get").invoke(null);
                    Class<?> proxyConfigClass = cl.getDeclaredField("proxies").getType();
                    Object proxyConfigObj = cl.getDeclaredField("proxies").get(obj);
                    boolean isProxy = (boolean) proxyConfigClass.getMethod("isProxyOnlineMode").invoke(proxyConfigObj);
                    InventoryManager.getInstance().getSettings().log(MessageKeys.DEBUG, "isProxyOnlineMode: " + isProxy);
                    onlineMode = isProxy ? true : null;
                } catch (Exception exception) {
                    try {
                        Class<?> paper = Class.forName("com.destroystokyo.paper.PaperConfig");
                        boolean isProxy = (boolean) paper.getField("bungeeOnlineMode").get(null);
                        InventoryManager.getInstance().getSettings().log(MessageKeys.DEBUG, "bungeeOnlineMode: " + isProxy);
                        onlineMode = isProxy ? true : null;
                    } catch (Exception ignored) {}
                }

                try {
                    // If onlineMode is still null after the Paper checks, the Spigot bungee flag
                    // decides, and true selects online mode.
                    if (onlineMode == null) {
                        Class<?> spigotConfig = Class.forName("org.spigotmc.SpigotConfig");
                        boolean bungee = (boolean) spigotConfig.getField("bungee").get(null);
                        InventoryManager.getInstance().getSettings().log(MessageKeys.DEBUG, "bungee: " + bungee);
                        onlineMode = bungee ? true : null;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
        }

        InventoryManager.getInstance().getSettings().log(MessageKeys.DEBUG, "SkullItemFactory Handler: " + onlineMode);
    }

    private static void findProfileFields(Class<?> cb) {
        // Lookup repeats until profileField is found; once it is, later calls return at once.
        if (profileField != null) return;

        try {
            profileField = cb.getDeclaredField("profile");
            profileField.setAccessible(true);
            serializedProfileField = cb.getDeclaredField("serializedProfile");
            serializedProfileField.setAccessible(true);
        } catch (Exception exception) {
            InventoryManager.getInstance().getSettings().log(MessageKeys.DEBUG, exception.getLocalizedMessage());
        }
    }

    private static void findSessionService(Object server) {
        try {
            // Lookup order: a getMinecraftSessionService method, then a MinecraftSessionService
            // field on the server's superclass, then such a field inside a Services-typed field of
            // that superclass.
            sessionService = server.getClass().getMethod("getMinecraftSessionService").invoke(server);
        } catch (Throwable ignored) {
            try {
                Field serviceField = null;
                for (Field f : server.getClass().getSuperclass().getDeclaredFields()) {
                    if (f.getType().equals(MinecraftSessionService.class)) {
                        serviceField = f;
                        break;
                    }
                }

                if (serviceField != null) {
                    serviceField.setAccessible(true);
                    sessionService = serviceField.get(server);
                } else {
                    for (Field serverField : server.getClass().getSuperclass().getDeclaredFields()) {
                        if (serverField.getType().equals(Services.class)) {
                            serverField.setAccessible(true);
                            // Every matching field is read, so the last one found is kept; the
                            // outer loop stops after the first Services field.
                            for (Field f : serverField.get(server).getClass().getDeclaredFields()) {
                                if (f.getType().equals(MinecraftSessionService.class)) {
                                    f.setAccessible(true);
                                    sessionService = f.get(serverField.get(server));
                                }
                            }
                            break;
                        }
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
                InventoryManager.getInstance().getSettings().log(MessageKeys.DEBUG, exception.getLocalizedMessage());
            }
        }
    }

    /**
     * Pairs a menu slot state with the stack shown and its slot index.
     */
    public static class SlotItem {
        private final InventoryMenu.MenuSlot state;
        private final ItemStack stack;
        private final int slot;

        public SlotItem(InventoryMenu.MenuSlot state, ItemStack stack, int slot) {
            this.state = state;
            this.stack = stack;
            this.slot = slot;
        }

        public InventoryMenu.MenuSlot getState() {
            return state;
        }

        public ItemStack getStack() {
            return stack;
        }

        public int getSlot() {
            return slot;
        }
    }

    public static class OwnerInfo {
        private final UUID uuid;
        private final String name;

        public OwnerInfo(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        @SuppressWarnings("ConstantConditions")
        private String stripPrefix(String prefix) {
            // With prefix "." the name ".Alex" gives "Alex"; a name without the prefix is returned
            // as is.
            return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
        }

        public boolean hasPrefix(String prefix) {
            // An empty prefix counts as no prefix and returns false, even though every name starts
            // with it.
            return !prefix.isEmpty() && name.startsWith(prefix);
        }
    }
}
