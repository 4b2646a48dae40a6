/*
 * A one-method callback: implementers provide startNextFragment, which takes no arguments and
 * returns nothing.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile;

public interface NextFragment {

    void startNextFragment();
}
