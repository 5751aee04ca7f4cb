/*
 * Base for menu buttons that keep items per slot, optional click, close and open callbacks, and a
 * name, along with the metadata map inherited from MetadataHolder. Setters return the object cast
 * to T, so a subclass declared as Foo extends MenuButton<Foo> can chain calls and keep its own
 * type. Subclasses supply the item storage, the slot and the built item array.
 */
package com.obsavex.playerauctions.gui.base;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;

public abstract class MenuButton<T> extends MetadataHolder {

	/**
	 * The Boolean each handler returns goes back to whoever fetches it through getClickHandler or
	 * getCloseHandler; this class never calls the handlers itself.
	 */
	protected BiFunction<InventoryClickEvent, GuiMenuView, Boolean> clickHandler;
	protected BiFunction<InventoryCloseEvent, GuiMenuView, Boolean> closeHandler;
	protected BiConsumer<GuiMenuView, Player> openAction;
	protected int slot = -1;
	protected String name;

	public abstract T setItem(int slot, ItemStack item);

	public abstract T setItem(int slot, ItemStack itemBuilder, List<Requirement> requirements);

	public abstract T setItems(ItemStack... builders);

	public abstract ItemStack getItem(int slot);

	public BiFunction<InventoryClickEvent, GuiMenuView, Boolean> getClickHandler() {
		return clickHandler;
	}
	public BiFunction<InventoryCloseEvent, GuiMenuView, Boolean> getCloseHandler() {
		return closeHandler;
	}

	public BiConsumer<GuiMenuView, Player> getOpenAction() {
		return openAction;
	}

	/**
	 * The unchecked cast holds only when T is the concrete subclass; any other T fails with a
	 * ClassCastException where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public T setClickHandler(BiFunction<InventoryClickEvent, GuiMenuView, Boolean> clickHandler) {
		this.clickHandler = clickHandler;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setCloseHandler(BiFunction<InventoryCloseEvent, GuiMenuView, Boolean> closeHandler) {
		this.closeHandler = closeHandler;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setOpenAction(BiConsumer<GuiMenuView, Player> openAction, int openDelay) {
		this.openAction = openAction;
		this.slot = openDelay;
		return (T) this;
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("unchecked")
	public T setName(String name) {
		this.name = name;
		return (T) this;
	}

	public abstract int getSlot();

	public abstract ItemStack[] build();
}
