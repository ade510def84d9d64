/*
 * Style settings for one printed element: visibility, font, size, emphasis and colours, kept in
 * public mutable fields alongside a setting id and name.
 */
package com.app.slh.model;

public class PrintSettings {
    public String htmlClassName = "", FontName = "", FontSize = "12px", fontColor = "", fontBackgroundColor = "";
    public int SettingId = -1;
    public String SettingName = "";
    public boolean Show = false, IsBold = false, IsUnderlined = false, IsItalic = false;

    /**
     * Copies the display fields from p but keeps this object's htmlClassName, SettingId and
     * SettingName.
     */
    public void setPrintSettingsNoId(PrintSettings p) {
        this.Show = p.Show;
        this.IsBold = p.IsBold;
        this.IsItalic = p.IsItalic;
        this.IsUnderlined = p.IsUnderlined;
        this.FontSize = p.FontSize;
        this.FontName = p.FontName;
        this.fontColor = p.fontColor;
        this.fontBackgroundColor = p.fontBackgroundColor;
    }
}
