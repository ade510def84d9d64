package com.app.slh;

public class Consts {

    // Themes, as returned by MyApplication.getTheTheme()
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;

    // List sizes, as returned by MyApplication.getTheListSize()
    public static final int LIST_SIZE_EXTRA_SMALL = 0;
    public static final int LIST_SIZE_SMALL = 1;
    public static final int LIST_SIZE_MEDIUM = 2;
    public static final int LIST_SIZE_LARGE = 3;
    public static final int LIST_SIZE_EXTRA_LARGE = 4;

    // Auto scroll timer delays in ms, indexed by the song's scroll speed (1 = slowest)
    public static final int[] NEW_SCROLL_SPEEDS = {
            200, 200, 150, 120, 100, 80, 65, 50, 40, 30, 22, 15, 10};
    public static final int[] SCROLL_SPEEDS = {
            300, 300, 250, 200, 160, 130, 100, 80, 60, 45, 30, 20, 10};
    public static final int[] SMALL_SCROLL_SPEEDS = {
            250, 250, 200, 160, 130, 105, 85, 65, 50, 40, 30, 20, 12};
    public static final int[] PDF_SCROLL_SPEEDS = {
            100, 100, 80, 65, 50, 40, 32, 25, 20, 15, 10, 7, 4};
    public static final int[] LEGACY_PDF_SCROLL_SPEEDS = {
            150, 150, 120, 100, 80, 65, 50, 40, 30, 22, 15, 10, 5};

    // Stored in the purchased table by its ordinal: keep the order.
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        OVERRIDE_PURCHASE
    }

    public enum PurchasedProduct {
        NONE,
        BASIC,
        FULL,
        OVERRIDE_FULL,
        INVALID_PLAY_STORE
    }

    public static class CatalogEntry {
        public String sku;

        public CatalogEntry(String sku) {
            this.sku = sku;
        }
    }

    // The products offered by PurchaseActivity: [0] basic, [1] full
    public static final CatalogEntry[] CATALOG = new CatalogEntry[] {
            new CatalogEntry("setlist"),
            new CatalogEntry("lyricandsetlist")
    };
}
