/*
 * Holds one record of the "recents" table, loaded by its row id in the constructor, which maps the
 * columns to fields and resolves the stored currency name against the given currency list. The
 * item column is read in the current binary format first, then in the old string format, then
 * through the registered AConverter expansions. Each converted product is written back to the same
 * row through setProduct. setPrice and setProduct update both the field and the row, and
 * deleteAuction removes the record from the owner's cached list and from the table. Database
 * errors are printed and swallowed, so the fields that were not yet read keep their defaults.
 */
package com.obsavex.playerauctions.auction;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.expansion.AConverter;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.gui.AuctionIcons;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.io.InvalidClassException;
import java.io.StreamCorruptedException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class RecentAuction extends ARecent {

    /**
     * Primary key of the row in the recents table; this is separate from auctionId, which getID
     * returns.
     */
    private final long recentId;
    private long auctionId;
    private double price;
    private ACurrency currency;
    private String internalCurrency;
    private UUID ownerUuid;
    private UUID targetUuid;
    private ASerializableProduct<?> product;
    private RecentAuctionType type;
    private long date;
    private String server;
    private String world;
    private final AuctionPlugin plugin;

    public RecentAuction(long id, List<ACurrency> currencies) {
        this.recentId = id;
        this.plugin = AuctionPlugin.getImplementation();
        try (PreparedStatement preparedStatement =
                     plugin.getConnection()
                             .prepareStatement("SELECT * FROM " +
                                     plugin.getTablePrefix() + "recents WHERE id = ?")) {
            preparedStatement.setLong(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            // If no row matches the id, every field except server keeps its default value, and
            // getters such as getItemAmount then depend on a null product.
            while (resultSet.next()) {
                this.auctionId = resultSet.getLong("auctionID");
                this.price = resultSet.getDouble("price");
                // stored as "<currency>±<internal currency>"
                String[] currencyArr = MessageUtils.emptyIfNull(resultSet.getString("currency")).split("±");
                // Picks the first currency whose name equals the part before the separator, or the
                // default currency. For example, "coins±gold" selects the currency named coins.
                this.currency = currencies.stream().filter(currency -> currency.getName().equals(currencyArr[0])).findFirst().orElse(AuctionBuilder.getDefaultCurrency(currencies));
                // Only a value that splits into exactly two parts sets an internal currency;
                // "coins" alone leaves it null.
                this.internalCurrency = currencyArr.length == 2 ? currencyArr[1] : null;
                // A null uuid column makes UUID.fromString throw, and the outer catch then skips
                // every field below. A null target column leaves the target unset.
                this.ownerUuid = UUID.fromString(resultSet.getString("uuid"));
                String target = resultSet.getString("target");
                this.targetUuid = target == null ? null : UUID.fromString(target);
                // Declared outside the inner try so that the InvalidClassException handler can
                // pass the raw bytes to the converters.
                byte[] item = new byte[0];
                try {
                    item = resultSet.getBytes("item");
                    this.product = AProductProvider.deserializeProduct(item);
                } catch (StreamCorruptedException exception) {
                    // item stored in the old string format
                    ASerializableProduct<?> converted = ItemProductProvider.convert(resultSet.getString("item"));
                    // setProduct also saves the converted product as bytes, so later loads of this
                    // row take the binary path.
                    this.setProduct(converted, converted.getAmount());
                } catch (InvalidClassException exception) {
                    // let the registered converters try to read the old data
                    boolean convert = false;
                    // Every converter is tried. Each non-null result replaces the product and is
                    // saved, and the failure is logged only when no converter returns a product.
                    for (AConverter converter : AuctionPlugin.getImplementation().getExpansionRegistry().getExpansions(AConverter.class)) {
                        ASerializableProduct<?> product = converter.convertProduct(item);
                        if (product == null)
                            continue;
                        this.product = product;
                        this.setProduct(this.product, this.product.getAmount());
                        convert = true;
                    }
                    if (!convert) {
                        ItemUtils.logInfo("Failed to convert item from recent auction " + this.recentId + " to new format. Please contact the developer.");
                        exception.printStackTrace();
                    }
                }
                // valueOf throws on a name that is not a RecentAuctionType constant; the outer
                // catch then prints the error and the date, world and server fields stay unset.
                this.type = RecentAuctionType.valueOf(resultSet.getString("recent"));
                this.date = resultSet.getLong("date");
                this.world = resultSet.getString("world");
                // The server column is read only while MySQL is enabled.
                if (AuctionPlugin.mysqlEnabled.get())
                    this.server = resultSet.getString("server");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // When the column was not read or held null, the local server name from ItemUtils is used
        // instead.
        if (this.server == null)
            this.server = ItemUtils.getServerName(this.plugin);
    }

    @Override
    public long getID() {
        return this.auctionId;
    }

    @Override
    public UUID getUUID() {
        return this.ownerUuid;
    }

    @Override
    public double getPrice() {
        return this.price;
    }

    @Override
    public ACurrency getCurrency() {
        return this.currency;
    }

    @Override
    public String getInternalCurrency() {
        return this.internalCurrency;
    }

    @Override
    public String getAuctionServer() {
        return this.server;
    }

    @Override
    public String getWorld() {
        return this.world;
    }

    @JsonIgnore
    @Override
    public APlayer getAuctionPlayer() {
        // The target player is looked up on every call; a record with no target returns null.
        return this.targetUuid == null ? null : plugin.getAuctionPlayer(this.targetUuid);
    }

    @Override
    public ItemStack getItem() {
        // The product stays null when deserialization and every conversion failed, so there is no
        // icon.
        if (this.product == null)
            return null;

        return this.product.getProductProvider(this.plugin).getIcon(this.product.getAProduct());
    }

    @Override
    public ASerializableProduct<?> getSerializableProduct() {
        return this.product;
    }

    @Override
    public double getBuyPrice(long amount, boolean upToFourDecimals) {
        // An amount of -1 means the whole stack. Otherwise the unit price is scaled: a price of
        // 100 for 4 items and an amount of 3 gives 25 * 3 = 75.
        return amount == -1 ? this.getPrice() : (this.getPrice() / this.product.getAmount()) * amount;
    }

    @Override
    public long getItemAmount() {
        return this.product.getAmount();
    }

    @Override
    public void setProduct(ASerializableProduct<?> product, long amount) {
        this.product = product;
        this.product.setAmount(amount);
        this.product.setAmount(amount);
        try (PreparedStatement preparedStatement =
                     plugin.getConnection()
                             .prepareStatement("UPDATE " +
                                     plugin.getTablePrefix() + "recents SET item = ? WHERE id = ?")) {
            // The product is serialized with the amount just set, so the stored bytes carry that
            // amount.
            preparedStatement.setBytes(1, this.product.serialize());
            preparedStatement.setLong(2, this.recentId);
            preparedStatement.executeUpdate();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public String getPrettyItemName(boolean lowerCase) {
        return this.product.getProductProvider(this.plugin).getProductName(this.product.getAProduct(), LangConfig.getConfig(), LangConfig.getLang(), lowerCase);
    }

    @Override
    public long getAuctionDate() {
        return this.date;
    }

    @Override
    public RecentAuctionType getType() {
        return this.type;
    }

    @Override
    public ItemStack[] getPreviewItems(boolean removeNull) {
        // The preview is built from the current icon together with the row id.
        return ItemUtils.getContainerPreview(removeNull, this.getItem(), this.recentId);
    }

    @Override
    public long getRandomSort() {
        // Recent records take no part in random sorting and always report -1.
        return -1;
    }

    @Override
    public void setRandomSort(long sort) {

    }

    @Override
    public boolean isUnlimited() {
        // The record counts as unlimited when its auction id, written as a string, appears in the
        // "settings.auction.unlimited-items-id" config list.
        return LangConfig.getConfig().getStringList("settings.auction.unlimited-items-id").contains(String.valueOf(this.auctionId));
    }

    @Override public void setPrice(double price) {
        // The field changes even if the update below fails, because the exception is only printed.
        this.price = price;
        try (PreparedStatement preparedStatement =
                     plugin.getConnection()
                             .prepareStatement("UPDATE " +
                                     plugin.getTablePrefix() + "recents SET price = ? WHERE id = ?")) {
            preparedStatement.setDouble(1, this.price);
            preparedStatement.setLong(2, this.recentId);
            preparedStatement.executeUpdate();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void deleteAuction() {
        // The cached list is updated first, so a failed delete leaves the row in the table until
        // it is loaded again. It is matched by row id, as this may be another copy of the record.
        this.plugin.getAuctionPlayer(this.ownerUuid).getRecentAuctions(null).removeIf(recent -> ((RecentAuction) recent).recentId == this.recentId);
        try (PreparedStatement preparedStatement =
                     this.plugin.getConnection()
                             .prepareStatement("DELETE FROM " + this.plugin.getTablePrefix() +
                                     "recents WHERE id = ?")) {
            preparedStatement.setLong(1, this.recentId);
            preparedStatement.executeUpdate();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public List<String> replaceLore(List<String> strings, CommandSender sender) {
        // AuctionIcons fills the placeholders in the given lines using this record and the sender.
        return AuctionIcons.replacePlaceholders(strings, sender, this, null);
    }
}
