/*
 * Thin wrappers over a FragmentManager: opening a transaction, and removing a fragment with
 * commitAllowingStateLoss, which, unlike commit, does not throw after the activity's state has
 * been saved.
 */
package com.bravano.vvportal.helper.course;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class FragmentTransactions {

    public static FragmentTransaction beginTransaction(FragmentManager fragmentManager) {
        return fragmentManager.beginTransaction();
    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }
}
