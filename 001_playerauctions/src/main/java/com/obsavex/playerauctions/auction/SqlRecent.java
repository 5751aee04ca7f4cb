/*
 * A record of one finished auction, loaded by its row id from the playerauctions_recents table
 * when constructed. The stored currency name is resolved against the given currency list. Item
 * bytes are deserialized, and two fallbacks convert older formats and write the row back in
 * serialized form. setProduct and setPrice update the same row at once, and deleteAuction removes
 * the entry from the owner's recent list and then deletes the row. Every query uses the shared
 * connection from AuctionManager.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.expansion.AConverter;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;

import java.io.InvalidClassException;
import java.io.StreamCorruptedException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class SqlRecent extends ARecent {

    /**
     * recentId is the row key used by every UPDATE and DELETE here. auctionId is a separate
     * column, returned by getID.
     */
    private final long recentId;
    private long auctionId;
    private double price;
    private ACurrency currency;
    private UUID ownerId;
    private UUID targetId;
    private ASerializableProduct<?> product;
    private RecentAuctionType type;
    private long date;
    /**
     * Read from the row only in multi-server mode. In every other case the constructor fills it
     * with this server's name.
     */
    public String server;

    private final AuctionManager plugin;

    public SqlRecent(long recentId, List<ACurrency> list) {
        this.recentId = recentId;
        this.plugin = AuctionManager.getInstance2();
        // Any exception during the query or parsing is printed, and the fields not yet assigned
        // keep their Java defaults.
        try (PreparedStatement preparedStatement = plugin.getConnection().prepareStatement("SELECT * FROM playerauctions_recents WHERE id = ?")) {
            preparedStatement.setLong(1, recentId);
            ResultSet resultSet = preparedStatement.executeQuery();
            // If no row matches, every field except recentId, plugin and server keeps its default
            // value.
            while (resultSet.next()) {
                this.auctionId = resultSet.getLong("auctionID");
                this.price = resultSet.getDouble("price");
                String name = resultSet.getString("currency");
                // A name missing from the list falls back to AuctionCreator.defaultCurrency(list).
                // Because orElse is eager, that call runs on every load, even when a match exists.
                this.currency = list.stream()
                        .filter(c -> c.getName().equals(name))
                        .findFirst()
                        .orElse(AuctionCreator.defaultCurrency(list));
                this.ownerId = UUID.fromString(resultSet.getString("uuid"));
                String target = resultSet.getString("target");
                // The target column may be null. A null targetId makes getAuctionPlayer return
                // null.
                this.targetId = target == null ? null : UUID.fromString(target);
                // Declared outside the inner try so the InvalidClassException handler can hand the
                // raw bytes to the converters.
                byte[] asba = new byte[0];
                try {
                    asba = resultSet.getBytes("item");
                    this.product = ASerializableProduct.deserialize(asba);
                } catch (StreamCorruptedException exception) {
                    // the item was stored as a string, convert it and store it serialized
                    String itemString = resultSet.getString("item");
                    ASerializableProduct<?> serializableProduct = ItemProductProvider.convert(itemString);
                    // setProduct writes the converted product back as serialized bytes, so later
                    // loads take the plain deserialize path.
                    this.setProduct(serializableProduct, serializableProduct.getAmount());
                } catch (InvalidClassException exception) {
                    // let the registered converters try to read the stored product
                    boolean converted = false;
                    // Each converter that returns a product is applied and written back, so when
                    // several succeed the last one wins. The trace is printed only if none
                    // succeeds.
                    for (AConverter converter : AuctionManager.getInstance2().getExpansionRegistry().getExpansions(AConverter.class)) {
                        ASerializableProduct<?> product = converter.convertProduct(asba);
                        if (product == null) continue;
                        this.product = product;
                        this.setProduct(product, product.getAmount());
                        converted = true;
                    }
                    if (!converted) exception.printStackTrace();
                }

                // The column must hold an exact RecentAuctionType constant name. Otherwise valueOf
                // throws and the outer catch prints it.
                this.type = RecentAuctionType.valueOf(resultSet.getString("recent"));
                this.date = resultSet.getLong("date");
                if (AuctionManager.multiServer.get())
                    this.server = resultSet.getString("server");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // This also runs after a failed or empty load.
        if (this.server == null)
            this.server = AuctionUtils.getServerName(plugin);
    }

    @Override
    public long getID() {
        return this.auctionId;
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
    public String getAuctionServer() {
        return this.server;
    }

    @Override
    public APlayer getAuctionPlayer() {
        return this.targetId == null ? null : this.plugin.getAuctionPlayer(this.targetId);
    }

    @Override
    public ItemStack getItem() {
        if (this.product == null) return null;
        // The icon is built by the product's own provider from the wrapped product value.
        return this.product.getProductProvider(this.plugin).getIcon(this.product.getProduct());
    }

    @Override
    public ASerializableProduct<?> getSerializableProduct() {
        return this.product;
    }

    @Override
    public double getBuyPrice(long items) {
        // Price per unit times items. For example, price 10, amount 3 and items 2 give 6.67.
        // Unless decimals are allowed and the currency supports them, DecimalFormat("#") rounds
        // this half-even to 7.0.
        double price = this.getPrice() / this.product.getAmount() * items;
        return ConfigUtils.getConfig().getBoolean("settings.auction.allow-decimals") && this.currency.hasDecimalSupport() ? price : Double.parseDouble(new DecimalFormat("#").format(price));
    }

    @Override
    public long getItemAmount() {
        return this.product.getAmount();
    }

    @Override
    public void setProduct(ASerializableProduct<?> product, long itemAmount) {
        this.product = product;
        this.product.setAmount(itemAmount);
        product.setAmount(itemAmount);
        // The item column is rewritten at once with the product serialized at its new amount. A
        // failed update is only printed, and the in-memory product stays changed.
        try (PreparedStatement ps = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_recents SET item = ? WHERE id = ?")) {
            ps.setBytes(1, this.product.serialize());
            ps.setLong(2, this.recentId);
            ps.executeUpdate();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public String getPrettyItemName(boolean colors) {
        return this.product.getProductProvider(this.plugin).getProductName(this.product.getProduct(), ConfigUtils.getConfig(), ConfigUtils.getLangConfig(), colors);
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
    public ItemStack[] getPreviewItems(boolean disable) {
        return this.buildPreviewItems(disable);
    }

    @Override
    public long getRandomSort() {
        // Recent entries take no part in random sorting: the getter always reports -1, and the
        // setter below ignores its argument.
        return -1;
    }

    @Override
    public void setRandomSort(long randomSort) {

    }

    @Override
    public void setPrice(double price) {
        this.price = price;
        // Writes through to the row immediately. On failure only the in-memory price changes.
        try (PreparedStatement ps = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_recents SET price = ? WHERE id = ?")) {
            ps.setDouble(1, this.price);
            ps.setLong(2, this.recentId);
            ps.executeUpdate();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void deleteAuction() {
        // Requires getAuctionPlayer(ownerId) to return a player. The in-memory list is updated
        // before the row is deleted.
        this.plugin.getAuctionPlayer(this.ownerId).getRecentAuctions().remove(this);
        try (PreparedStatement ps = this.plugin.getConnection().prepareStatement("DELETE FROM playerauctions_recents WHERE id = ?")) {
            ps.setLong(1, this.recentId);
            ps.executeUpdate();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

}
