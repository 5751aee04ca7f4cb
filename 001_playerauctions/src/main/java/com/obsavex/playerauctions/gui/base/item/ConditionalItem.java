/*
 * Holds an ordered list of item states for one menu item, each a stack with its requirement list,
 * plus an optional head owner. The constructor adds the base state, and prepend inserts new states
 * at the front, so the state prepended last is read first. Index lookups past the end return null
 * instead of throwing.
 */
package com.obsavex.playerauctions.gui.base.item;

import com.obsavex.playerauctions.gui.base.MetadataHolder;
import com.obsavex.playerauctions.menu.core.Requirement;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class ConditionalItem extends MetadataHolder {
	private final List<ItemState> states = new ArrayList<>();
	private final String owner;

	public ConditionalItem(ItemStack item) {
		this(item, null, null);
	}

	public ConditionalItem(ItemStack item, String owner) {
		this(item, owner, null);
	}

	public ConditionalItem(ItemStack item, List<Requirement> conditions) {
		this(item, null, conditions);
	}

	public ConditionalItem(ItemStack item, String owner, List<Requirement> conditions) {
		this.states.add(new ItemState(item, conditions));
		this.owner = owner;
	}

	public ItemStack getFirstStack() {
		return this.states.get(0).stack;
	}

	public List<Requirement> getFirstConditions() {
		return this.states.get(0).conditions;
	}

	/**
	 * With two states, index 2 gives 3 > 2, so the call returns null.
	 */
	public ItemStack getStack(int state) {
		return state + 1 > states.size() ? null : this.states.get(state).stack;
	}

	public List<Requirement> getConditions(int state) {
		return state + 1 > states.size() ? null : this.states.get(state).conditions;
	}

	public ConditionalItem prepend(ItemStack item, List<Requirement> conditions) {
		this.states.add(0, new ItemState(item, conditions));
		return this;
	}

	public static ConditionalItem empty() {
		return new ConditionalItem(null);
	}

	/**
	 * Acts only when an owner was given; the first stack's meta is cast to SkullMeta, so such an
	 * item must be a player head.
	 */
	public void placeInto(Inventory inventory, int i) {
		if (owner == null) return;
		ItemStack itemStack = getFirstStack();

		SkullMeta cachedMeta = (SkullMeta) itemStack.getItemMeta();
		cachedMeta.setOwner(owner);
		itemStack.setItemMeta(cachedMeta);
		inventory.setItem(i, itemStack);
	}

	public int getStateCount() {
		// States without conditions are not counted, but the result is at least 1; a base state
		// with none plus two prepended conditional states gives 2.
		return Math.max(1, (int) states.stream().filter(state -> state.conditions != null).count());
	}

	public static class ItemState {
		private final ItemStack stack;
		private final List<Requirement> conditions;

		public ItemState(ItemStack stack, List<Requirement> conditions) {
			this.stack = stack;
			this.conditions = conditions;
		}
	}
}
