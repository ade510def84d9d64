/*
 * Holds a navigation drawer entry's title and icon resource; no method here changes the counter,
 * so it stays "0" and hidden.
 */
package com.app.slh.Adapter.Items;

public class NavDrawerItem implements Item {

	private String title;
	private int icon;
	private String count = "0";
	private boolean isCounterVisible = false;

	public NavDrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public String getCount() {
		return count;
	}

	public boolean getCounterVisibility() {
		return isCounterVisible;
	}

	@Override
	public boolean isSection() {
		return false;
	}
}
