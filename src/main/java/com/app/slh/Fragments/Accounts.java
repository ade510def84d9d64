package com.app.slh.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.slh.R;
import com.app.slh.services.SyncService;

// Shows the sync account the app is signed in with (the username and token SyncFragment stores).
public class Accounts extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.accounts, container, false);
        TextView accountInfo = v.findViewById(R.id.account_info);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String username = preferences.getString("username", "");
        if (!username.isEmpty() && !SyncService.isTokenExpired(getActivity().getApplicationContext())) {
            accountInfo.setText(String.format(getString(R.string.logged_in_as), username));
        } else {
            accountInfo.setText(R.string.accounts_not_logged_in);
        }
        return v;
    }
}
