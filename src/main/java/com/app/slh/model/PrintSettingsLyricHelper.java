/*
 * Groups eight PrintSettings, one per part of a printed song (tablature, lyric text, title,
 * subtitle, chords, parts, comments, highlights), each paired with a string key constant.
 * initialize() builds fresh defaults, including each element's class name and font. copySettings()
 * then overwrites only the display attributes with those of another helper. The copy constructor
 * relies on that order, so class names come from initialize() while styling comes from the source.
 * Fields are public and mutable, so callers may edit any element's settings directly.
 */
package com.app.slh.model;

public class PrintSettingsLyricHelper {
    /**
     * String keys naming each element; they differ from the htmlClassName values set in
     * initialize(), e.g. the title key is "songtitle" but its class name is "lyricsHeader".
     */
    public final String tablatureText_Setting = "tablatureText";
    public final String lyricText_Setting = "lyricText";
    public final String songTitle_Setting = "songtitle";
    public final String songSubTitle_Setting = "songsubtitle";
    public final String songChords_Setting = "songchords";
    public final String songPart_Setting = "songpart";
    public final String comments_Setting = "comments";
    public final String highlight_Setting = "highlight";
    /**
     * initialize() replaces all eight with new objects, so references held elsewhere to the old
     * objects no longer reflect this helper.
     */
    public PrintSettings tablatureText, lyrictext, songtitle, songSubTitle, songchords, songpart, comments, highlights;
    /**
     * Stays -1 until a caller assigns it; copySettings resets it to -1 rather than copying the
     * source value.
     */
    public int _songid = -1;

    /**
     * Starts with the built-in defaults from initialize().
     */
    public PrintSettingsLyricHelper() {
        initialize();
    }

    /**
     * initialize() must run first: copySettings does not copy htmlClassName, so class names come
     * from the defaults while fonts, flags and colours come from p. p and all eight of its
     * settings must be non-null, or the copy throws NullPointerException.
     */
    public PrintSettingsLyricHelper(PrintSettingsLyricHelper p) {
        initialize();
        this.copySettings(p);
    }

    /**
     * For each of the eight elements, copies Show, font name and size, bold, italic, underline and
     * both colours from p into this helper's own objects. Values are copied field by field rather
     * than by taking p's objects. htmlClassName, SettingId and SettingName are left as they are.
     */
    public void copySettings(PrintSettingsLyricHelper p) {
        this._songid = -1;
        // Creates any missing target so the field copies below can write into it; an object
        // created here keeps an empty htmlClassName, because that field is never copied.
        if (tablatureText == null) tablatureText = new PrintSettings();
        if (lyrictext == null) lyrictext = new PrintSettings();
        if (songtitle == null) songtitle = new PrintSettings();
        if (songSubTitle == null) songSubTitle = new PrintSettings();
        if (songchords == null) songchords = new PrintSettings();
        if (songpart == null) songpart = new PrintSettings();
        if (comments == null) comments = new PrintSettings();
        if (highlights == null) highlights = new PrintSettings();

        // Each block below repeats, for one element, the same field copy that
        // PrintSettings.setPrintSettingsNoId performs.
        this.tablatureText.FontName = p.tablatureText.FontName;
        this.tablatureText.Show = p.tablatureText.Show;
        this.tablatureText.FontSize = p.tablatureText.FontSize;
        this.tablatureText.IsBold = p.tablatureText.IsBold;
        this.tablatureText.IsItalic = p.tablatureText.IsItalic;
        this.tablatureText.IsUnderlined = p.tablatureText.IsUnderlined;
        this.tablatureText.fontColor = p.tablatureText.fontColor;
        this.tablatureText.fontBackgroundColor = p.tablatureText.fontBackgroundColor;
        this.lyrictext.FontName = p.lyrictext.FontName;
        this.lyrictext.Show = p.lyrictext.Show;
        this.lyrictext.FontSize = p.lyrictext.FontSize;
        this.lyrictext.IsBold = p.lyrictext.IsBold;
        this.lyrictext.IsItalic = p.lyrictext.IsItalic;
        this.lyrictext.IsUnderlined = p.lyrictext.IsUnderlined;
        this.lyrictext.fontColor = p.lyrictext.fontColor;
        this.lyrictext.fontBackgroundColor = p.lyrictext.fontBackgroundColor;
        this.songtitle.FontName = p.songtitle.FontName;
        this.songtitle.Show = p.songtitle.Show;
        this.songtitle.FontSize = p.songtitle.FontSize;
        this.songtitle.IsBold = p.songtitle.IsBold;
        this.songtitle.IsItalic = p.songtitle.IsItalic;
        this.songtitle.IsUnderlined = p.songtitle.IsUnderlined;
        this.songtitle.fontColor = p.songtitle.fontColor;
        this.songtitle.fontBackgroundColor = p.songtitle.fontBackgroundColor;
        this.songSubTitle.FontName = p.songSubTitle.FontName;
        this.songSubTitle.Show = p.songSubTitle.Show;
        this.songSubTitle.FontSize = p.songSubTitle.FontSize;
        this.songSubTitle.IsBold = p.songSubTitle.IsBold;
        this.songSubTitle.IsItalic = p.songSubTitle.IsItalic;
        this.songSubTitle.IsUnderlined = p.songSubTitle.IsUnderlined;
        this.songSubTitle.fontColor = p.songSubTitle.fontColor;
        this.songSubTitle.fontBackgroundColor = p.songSubTitle.fontBackgroundColor;
        this.songchords.FontName = p.songchords.FontName;
        this.songchords.Show = p.songchords.Show;
        this.songchords.FontSize = p.songchords.FontSize;
        this.songchords.IsBold = p.songchords.IsBold;
        this.songchords.IsUnderlined = p.songchords.IsUnderlined;
        this.songchords.IsItalic = p.songchords.IsItalic;
        this.songchords.fontColor = p.songchords.fontColor;
        this.songchords.fontBackgroundColor = p.songchords.fontBackgroundColor;
        this.songpart.FontName = p.songpart.FontName;
        this.songpart.Show = p.songpart.Show;
        this.songpart.FontSize = p.songpart.FontSize;
        this.songpart.IsBold = p.songpart.IsBold;
        this.songpart.IsUnderlined = p.songpart.IsUnderlined;
        this.songpart.IsItalic = p.songpart.IsItalic;
        this.songpart.fontColor = p.songpart.fontColor;
        this.songpart.fontBackgroundColor = p.songpart.fontBackgroundColor;
        this.comments.FontName = p.comments.FontName;
        this.comments.Show = p.comments.Show;
        this.comments.FontSize = p.comments.FontSize;
        this.comments.IsBold = p.comments.IsBold;
        this.comments.IsUnderlined = p.comments.IsUnderlined;
        this.comments.IsItalic = p.comments.IsItalic;
        this.comments.fontColor = p.comments.fontColor;
        this.comments.fontBackgroundColor = p.comments.fontBackgroundColor;
        this.highlights.FontName = p.highlights.FontName;
        this.highlights.Show = p.highlights.Show;
        this.highlights.FontSize = p.highlights.FontSize;
        this.highlights.IsBold = p.highlights.IsBold;
        this.highlights.IsUnderlined = p.highlights.IsUnderlined;
        this.highlights.IsItalic = p.highlights.IsItalic;
        this.highlights.fontColor = p.highlights.fontColor;
        this.highlights.fontBackgroundColor = p.highlights.fontBackgroundColor;
    }

    /**
     * Replaces every element with a new PrintSettings holding its default class name, font, size
     * and emphasis. Colours stay empty except for highlights. Any earlier customisation is
     * discarded.
     */
    public void initialize() {
        tablatureText = new PrintSettings();
        tablatureText.htmlClassName = "tab";
        tablatureText.FontName = "Lucida Console";
        tablatureText.Show = true;
        // Sizes here are CSS keyword values such as medium, large or x-large, unlike the 12px
        // default in PrintSettings.
        tablatureText.FontSize = "medium";
        tablatureText.IsBold = false;
        tablatureText.IsItalic = false;
        tablatureText.IsUnderlined = false;

        lyrictext = new PrintSettings();
        lyrictext.htmlClassName = "lyricText";
        lyrictext.FontName = "Times New Roman";
        lyrictext.Show = true;
        lyrictext.FontSize = "medium";
        lyrictext.IsBold = false;
        lyrictext.IsItalic = false;
        lyrictext.IsUnderlined = false;

        songtitle = new PrintSettings();
        songtitle.htmlClassName = "lyricsHeader";
        songtitle.FontName = "Times New Roman";
        songtitle.Show = true;
        songtitle.FontSize = "x-large";
        songtitle.IsBold = true;
        songtitle.IsItalic = false;
        songtitle.IsUnderlined = false;

        songSubTitle = new PrintSettings();
        songSubTitle.htmlClassName = "lyricsSubTitle";
        songSubTitle.FontName = "Times New Roman";
        songSubTitle.Show = true;
        songSubTitle.FontSize = "large";
        songSubTitle.IsBold = true;
        songSubTitle.IsItalic = false;
        songSubTitle.IsUnderlined = false;

        songchords = new PrintSettings();
        songchords.htmlClassName = "chord";
        songchords.FontName = "Times New Roman";
        songchords.Show = true;
        songchords.FontSize = "medium";
        songchords.IsBold = true;
        songchords.IsUnderlined = false;
        songchords.IsItalic = false;

        songpart = new PrintSettings();
        songpart.htmlClassName = "songPart";
        songpart.FontName = "Times New Roman";
        songpart.Show = true;
        songpart.FontSize = "large";
        songpart.IsBold = true;
        songpart.IsUnderlined = false;
        songpart.IsItalic = false;

        // Comments and highlights are the only elements set italic by default.
        comments = new PrintSettings();
        comments.htmlClassName = "comment";
        comments.FontName = "Times New Roman";
        comments.Show = true;
        comments.FontSize = "medium";
        comments.IsBold = true;
        comments.IsUnderlined = false;
        comments.IsItalic = true;

        // Highlights alone get explicit foreground and background colours, written as hex colour
        // strings.
        highlights = new PrintSettings();
        highlights.htmlClassName = "highlight";
        highlights.FontName = "Times New Roman";
        highlights.Show = true;
        highlights.FontSize = "medium";
        highlights.IsBold = true;
        highlights.IsUnderlined = false;
        highlights.IsItalic = true;
        highlights.fontBackgroundColor = "#FFFF00";
        highlights.fontColor = "#000000";
    }
}
