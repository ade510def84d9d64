/*
 * Holds a popup's id, notes and x/y offset, both offsets defaulting to 50.
 */
package com.app.slh;

public class PopupDetails
{
	// Popup details
	public int id;
	public String notes;
	public int offsetX = 50, offsetY = 50;
}
