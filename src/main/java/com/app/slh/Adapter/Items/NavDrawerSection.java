/*
 * A drawer entry flagged as a section header, with a title and icon 0.
 */
package com.app.slh.Adapter.Items;

public class NavDrawerSection extends NavDrawerItem {

	public NavDrawerSection(String title) {
		super(title, 0);
	}

	@Override
	public boolean isSection() {
		return true;
	}
}
