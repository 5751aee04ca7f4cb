/*
 * Checks a remote endpoint for a newer plugin version, tells the sender, and can download the new
 * jar into the server's update folder. checkForUpdates tests the permission, moves itself off the
 * main thread, then fetchLatestVersion reads the remote version and hands it, with the running
 * version, to a callback that sends the configured message and calls downloadUpdate. The jar file,
 * resource id, message and last downloaded version are static and shared by all instances. The
 * five-argument constructor must therefore run before an instance built with the three-argument
 * one can use them.
 */
package com.obsavex.playerauctions.utils.updater;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.framework.permission.PermissionNode;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.NumberParser;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UpdateChecker {
    private final CommandSender sender;
    private final BasePlugin plugin;
    private String permission;
    private static File jarFile;
    private static int resourceId;
    /**
     * downloadedVersion remembers the last version saved to disk, so repeated checks do not fetch
     * the same jar again.
     */
    private static String updateMessage, downloadedVersion;

    /**
     * Relies on the static jar file, resource id and message already set by the other constructor.
     */
    public UpdateChecker(CommandSender sender, BasePlugin plugin, String permission) {
        this.sender = sender;
        this.plugin = plugin;
        this.permission = permission;
    }

    /**
     * Leaves permission null, so checks from this instance skip the permission test and report to
     * the console. With a null prefix and the name "PlayerAuctions", the node is
     * "pa.admin.update".
     */
    public UpdateChecker(BasePlugin plugin, File jarFile, int resourceId, String updateMessage, String prefix) {
        // Without a prefix, the permission prefix is built from the lowercased capitals of the plugin name
        new PermissionNode(plugin, (prefix == null ? IntStream.range(0, plugin.getName().length()).mapToObj(i -> plugin.getName().charAt(i)).filter(Character::isUpperCase).map(i -> i.toString().toLowerCase()).collect(Collectors.joining()) : prefix) + ".admin.update");
        this.sender = Bukkit.getConsoleSender();
        this.plugin = plugin;
        UpdateChecker.jarFile = jarFile;
        UpdateChecker.resourceId = resourceId;
        UpdateChecker.updateMessage = updateMessage;
    }

    public void checkForUpdates() {
        if (this.permission != null && !this.sender.hasPermission(this.permission)) {
            return;
        }

        // The network and file work must not block the main thread. The async rerun repeats the
        // permission test and then passes this check.
        if (Bukkit.isPrimaryThread()) {
            this.plugin.getPluginScheduler().runTaskAsync(task -> this.checkForUpdates());
            return;
        }

        this.fetchLatestVersion((newer, older) -> {
            if (LangConfig.getConfig().getBoolean("settings.notify-update", true)) {
                String m = updateMessage.replace("%current%", older).replace("%new%", newer);
                // Only non-player senders such as the console get the "[PluginName] " prefix.
                MessageUtils.sendMessage(this.sender, MessageUtils.translateWithOptions(this.sender, (!(this.sender instanceof Player) ? "[" +
                        plugin.getName() + "] " : "") + m, true));
            }

            this.downloadUpdate(newer);
        });
    }

    private void fetchLatestVersion(BiConsumer<String, String> consumer) {
        try (InputStream stream = new URL(LangConfig.getConfig().getString("settings.update-check-url", "https://api.spigotmc.org/legacy/update.php?resource=") + UpdateChecker.resourceId).openStream();
        Scanner scanner = new Scanner(stream)) {
            // An empty response returns quietly without calling the consumer.
            if (!scanner.hasNext()) return;
            String newerVersion = scanner.nextLine();
            String currentVersion = this.plugin.getDescription().getVersion();

            // The consumer runs only when the remote version counts as newer.
            if (isNewerVersion(newerVersion, currentVersion)) {
                consumer.accept(newerVersion, currentVersion);
            }
        } catch (Throwable throwable) {
            // Any failure is logged, not thrown. This includes a NumberFormatException from a
            // digit run too long for an int.
            MessageUtils.logInfo("Cannot look for updates " + throwable.getMessage());
        }
    }

    /**
     * Examples: new "2.1" against current "2.0.5" is newer, because 1 beats 0 after the equal 2s.
     * New "2.1" against current "2.1-pre3" compares equal numerically, but the pre-release clause
     * compares "2.1" with "2.1", giving 0, so the result is true.
     */
    public static boolean isNewerVersion(String newVersion, String currentVersion) {
        if (newVersion.equalsIgnoreCase(currentVersion)) {
            return false;
        }

        // Compares the leading numbers as well as each dot-separated number of both versions
        int newMajor = versionPart(newVersion.split("\\.")[0]);
        int currentMajor = versionPart(currentVersion.split("\\.")[0]);

        boolean majorNewer = compareVersions(newVersion, currentVersion) > 0;
        boolean majorChanged = currentMajor <= newMajor;

        // A pre-release of the current version counts as outdated once the release is out
        return (majorNewer && majorChanged) || (currentVersion.contains("-pre") && compareVersions(currentVersion.replaceAll("-.*", ""), newVersion) <= 0);
    }

    /**
     * Missing segments count as 0, so "2.1" and "2.1.0" compare equal.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? versionPart(x[i]) : 0;
            int q = i < y.length ? versionPart(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int versionPart(String part) {
        // Text from the first hyphen is dropped, then any non-digits. So "12-beta" gives 12, "v3"
        // gives 3 and "abc" gives 0.
        String digits = part.replaceAll("-.*", "").replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public void downloadUpdate(String version) {
        // Nothing is downloaded when the setting is off, no jar file was set, or this version was
        // already saved.
        if (!LangConfig.getConfig().getBoolean("settings.download-update") || jarFile == null || version.equals(UpdateChecker.downloadedVersion)) return;
        try {
            URL downloadUrl = new URL(LangConfig.getConfig().getString("settings.update-download-url", "https://cdn.updates.example/") + plugin.getName().toLowerCase() + "/releases/" + plugin.getName() + ".jar");
            // The file keeps the running jar's name inside Bukkit's update folder, which the
            // server applies on restart.
            File outputFile = new File(Bukkit.getUpdateFolderFile(), jarFile.getName());

            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            try (InputStream download = downloadUrl.openStream()) {
                Files.copy(download, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            MessageUtils.logInfo("The latest version " + version + " of " + plugin.getName() + " has just been downloaded, restart for this to apply.");

            // Recorded only after the copy succeeds, so a failed download is tried again on the
            // next check.
            UpdateChecker.downloadedVersion = version;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
