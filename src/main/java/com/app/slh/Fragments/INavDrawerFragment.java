/*
 * Lets a fragment fill the options menu using the current light or dark theme.
 */
package com.app.slh.Fragments;

import android.view.Menu;
import android.view.MenuInflater;

public interface INavDrawerFragment {
    public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean isLightTheme);
}
