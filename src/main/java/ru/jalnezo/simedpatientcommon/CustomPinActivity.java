/*
 * Unlock screen for the app's PIN lock: a correct PIN closes it, a wrong one leaves it open for
 * another try, and the forgot-PIN action opens the password dialog over it.
 */
package ru.jalnezo.simedpatientcommon;

import androidx.fragment.app.FragmentManager;

import ru.jalnezo.simedpatientcommon.start.InsertPasswordDialogFragment;

import senatorov.roman.simedpatient_security.managers.AppLockActivity;

public class CustomPinActivity extends AppLockActivity {
    @Override
    public void showForgotDialog() {
        FragmentManager fm = getSupportFragmentManager();
        InsertPasswordDialogFragment dialog = new InsertPasswordDialogFragment();
        dialog.show(fm, "CustomPinActivity");
    }

    @Override
    public void onPinFailure(int i) {

    }

    @Override
    public void onPinSuccess(int i) {
        finish();
    }

    @Override
    public int getPinLength() {
        return super.getPinLength();
    }
}
