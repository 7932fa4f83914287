// Stand-in for the Bukkit API: a chest inventory over the 27 slots of each chest block it spans.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[][] parts;

    public Inventory(InventoryHolder holder, ItemStack[]... parts) {
        this.holder = holder;
        this.parts = parts;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return InventoryType.CHEST;
    }

    public int getSize() {
        return parts.length * 27;
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = parts[slot / 27][slot % 27];
        }
        return contents;
    }

    public void setContents(ItemStack[] contents) {
        for (int slot = 0; slot < contents.length; slot++) {
            parts[slot / 27][slot % 27] = contents[slot];
        }
    }

    /** Stacks onto like items first, then fills empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            Material type = items[index].getType();
            int amount = items[index].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < getSize() && amount > 0; slot++) {
                    ItemStack here = parts[slot / 27][slot % 27];
                    if (pass == 0 ? here != null && here.getType() == type : here == null) {
                        int have = here == null ? 0 : here.getAmount();
                        int moved = Math.min(amount, 64 - have);
                        parts[slot / 27][slot % 27] = new ItemStack(type, have + moved);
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
