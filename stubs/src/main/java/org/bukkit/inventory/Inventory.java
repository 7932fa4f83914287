// Stand-in for the Bukkit API: a chest inventory over the 27 slots of its chest block.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/**
 * Keeps the slot array it is given and writes into that same array.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, ItemStack[] slots) {
        this.holder = holder;
        this.slots = slots;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        // Always CHEST in this stub, whatever the holder.
        return InventoryType.CHEST;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] contents) {
        // Slots past the given array keep their items here, whereas Bukkit clears them.
        System.arraycopy(contents, 0, slots, 0, contents.length);
    }

    /** Stacks onto like items first, then fills empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            Material type = items[index].getType();
            int amount = items[index].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < getSize() && amount > 0; slot++) {
                    ItemStack here = slots[slot];
                    if (pass == 0 ? here != null && here.getType() == type : here == null) {
                        int have = here == null ? 0 : here.getAmount();
                        // Caps each stack at 64, where Bukkit uses the material's own maximum.
                        int moved = Math.min(amount, 64 - have);
                        slots[slot] = new ItemStack(type, have + moved);
                        amount -= moved;
                    }
                }
            }
            if (amount > 0) {
                leftovers.put(index, new ItemStack(type, amount));
            }
        }
        return leftovers;
    }
}
