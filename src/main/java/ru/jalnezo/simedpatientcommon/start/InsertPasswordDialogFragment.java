/*
 * Shows a centered dialog asking for the account password. On a match it resets the app lock,
 * enables it with CustomPinActivity, opens that activity and finishes the host activity; on a
 * mismatch it shows a toast. etPassword is set in onCreateDialog and read by the click listener,
 * so the dialog must be built before any click.
 */
package ru.jalnezo.simedpatientcommon.start;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.jalnezo.simedpatientcommon.CustomPinActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils;
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager;

import senatorov.roman.simedpatient_security.managers.LockManager;

public class InsertPasswordDialogFragment extends DialogFragment {

    private EditText etPassword;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //вставка layout в alertdialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_insert_password_dialog, null);
        builder.setView(view);

        etPassword = view.findViewById(R.id.et_password);
        Button btnPassword = view.findViewById(R.id.btn_password);
        btnPassword.setOnClickListener(onBtnClickListener);

        return builder.create();

    }

    View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ApplicationDataManager data = ApplicationDataManager.Companion.getInstance(v.getContext());
            AccountUtils accountManager = data.getAuthManager();

            String token = accountManager.getToken();

            // Without a token nothing happens; if reading the credentials throws, the exception is
            // ignored and password stays null, so the empty check below ends the click silently.
            if (token != null) {

                String password = null;
                try {
                    password = accountManager.getCredentials().getSecond();
                } catch (Exception e) {

                }

                if (!TextUtils.isEmpty(password)){

                    // The check is exact and case-sensitive against the second element of the
                    // stored credentials pair, with no trimming of the typed text.
                    if (password.equals(etPassword.getText().toString())) {

                        LockManager<CustomPinActivity> lockManager = LockManager.getInstance();

                        // The old lock configuration is removed before the lock is enabled again,
                        // so CustomPinActivity starts from a fresh setup; setLogoId then receives
                        // -1.
                        lockManager.getAppLock().disableAndRemoveConfiguration();
                        lockManager.enableAppLock(getContext(), CustomPinActivity.class);
                        lockManager.getAppLock().setLogoId(-1);

                        Intent intent = new Intent(v.getContext(), CustomPinActivity.class);
                        intent.putExtra("type", 0);
                        startActivityForResult(intent, 11);

                        getActivity().finish();

                    } else {
                        Toast.makeText(v.getContext(),"Неверный пароль", Toast.LENGTH_LONG).show();

                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume because by then getDialog returns the dialog built in onCreateDialog,
        // whose window can be positioned.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }
}
