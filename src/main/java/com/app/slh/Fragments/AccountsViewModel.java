/*
 * Empty ViewModel subclass that holds no state and defines no behaviour.
 */
package com.app.slh.Fragments;

import androidx.lifecycle.ViewModel;

public class AccountsViewModel extends ViewModel {
}
