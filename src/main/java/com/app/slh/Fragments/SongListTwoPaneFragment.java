/*
 * Inflates the songlist_twopane layout as this fragment's whole view, without attaching it to the
 * container, and adds no behaviour of its own.
 */
package com.app.slh.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.app.slh.R;

public class SongListTwoPaneFragment extends Fragment{

    private boolean mTwoPane;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.songlist_twopane, container, false);

    }
}
