/*
 * Holds one file-explorer entry as five strings and orders entries by name without regard to case.
 */
package com.app.slh.fileExplorer;

public class Item implements Comparable<Item> {

    private String name;
    private String data;
    private String date;
    private String path;
    private String image;

    public Item(String name, String data, String date, String path, String image) {
        this.name = name;
        this.data = data;
        this.date = date;
        this.path = path;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    // name of the drawable shown for the row
    public String getImage() {
        return image;
    }

    @Override
    public int compareTo(Item o) {
        // Ordering ignores case, so "b.txt" sorts after "A.txt". Both names must be non-null.
        return this.name.toLowerCase().compareTo(o.getName().toLowerCase());
    }
}
