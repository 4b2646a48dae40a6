/*
 * Binds the password dialog layout, a ConstraintLayout root with a button, a text field and a
 * message label. inflate produces the root and bind resolves the three children in turn, returning
 * a binding only when all are found. InsertPasswordDialogFragment inflates the same layout itself
 * and finds two of these views by hand instead of using this class.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentInsertPasswordDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnPassword;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final TextView tvMessage;

  private FragmentInsertPasswordDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnPassword, @NonNull EditText etPassword, @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnPassword = btnPassword;
    this.etPassword = etPassword;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInsertPasswordDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInsertPasswordDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_insert_password_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInsertPasswordDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The lookups run in the order button, field, label, and the first one that fails ends the
    // search; id then holds that view's ID, so only the first absent view is reported even when
    // several are missing.
    missingId: {
      id = R.id.btn_password;
      Button btnPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnPassword == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      return new FragmentInsertPasswordDialogBinding((ConstraintLayout) rootView, btnPassword,
          etPassword, tvMessage);
    }
    // getResourceName turns the numeric ID back into its resource name, so the
    // NullPointerException message says which view the inflated layout lacks rather than printing
    // a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
