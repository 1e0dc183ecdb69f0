package co.pritavio.androidcore.view.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;

/**
 * Yes/no dialog built from its arguments: ARG_MESSAGE, ARG_YES_MESSAGE, ARG_NO_MESSAGE and, for
 * an activity listener, ARG_REQUEST_CODE.
 *
 * With a target fragment the answer goes to the target's onActivityResult with the target request
 * code and RESULT_OK (yes) or RESULT_CANCELED (no). Without one it goes to the host activity's
 * OnDialogResultListener with ARG_REQUEST_CODE.
 */
public class MyDialog extends DialogFragment {
    private static final String TAG = MyDialog.class.getCanonicalName();

    public static final String ARG_MESSAGE = "MyDialog.Message";
    public static final String ARG_YES_MESSAGE = "MyDialog.YesMessage";
    public static final String ARG_NO_MESSAGE = "MyDialog.NoMessage";
    public static final String ARG_REQUEST_CODE = "MyDialog.RequestCode";

    /**
     * Implemented by activities that show dialogs without a target fragment.
     */
    public interface OnDialogResultListener {
        /**
         * @param requestCode the requestCode passed to the dialog
         * @param yes if the positive button was clicked
         * @param extras an Intent with the dialog's results, or null when it has none
         */
        void onDialogResult(int requestCode, boolean yes, Intent extras);
    }

    private OnDialogResultListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only needed without a target fragment. If the activity does not implement the interface
        // the answer is dropped.
        if (getTargetFragment() == null) {
            try {
                mListener = (OnDialogResultListener) context;
            } catch (ClassCastException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_YES_MESSAGE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(true);
                    }
                })
                .setNegativeButton(args.getString(ARG_NO_MESSAGE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(false);
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only once super.onStart has shown the dialog.
        AlertDialog d = (AlertDialog) getDialog();
        if (d == null) {
            return;
        }
        int color = ColorHelper.getPrimaryColor(getActivity());
        d.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
    }

    private void sendResult(boolean yes) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(),
                    yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else if (mListener != null) {
            mListener.onDialogResult(getArguments().getInt(ARG_REQUEST_CODE), yes, null);
        }
    }
}
