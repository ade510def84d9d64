/*
 * Marks an item as a section header or as a regular entry.
 */
package com.app.slh.Adapter.Items;

public interface Item {
    boolean isSection();
}
