/*
 * A fragment that adds nothing to the base Fragment class.
 */
package com.app.slh.Fragments;

import androidx.fragment.app.Fragment;

public class Accounts extends Fragment {
}
