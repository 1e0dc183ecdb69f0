/*
 * Stand-in for org.angmarch.views.NiceSpinner (the nice-spinner library, which no registry here
 * serves). Written from MultiTenantActivity's calls: attachDataSource and
 * setOnItemSelectedListener.
 */
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

/**
 * A text view showing the selected item's toString(). A tap opens a list of every item; picking
 * one shows it and calls the OnItemSelectedListener with its position in the attached list (the
 * AdapterView argument is null, as there is none).
 */
public class NiceSpinner extends AppCompatTextView {

    private List<?> mItems;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
    }

    /**
     * Takes the items to choose from and shows the first one (without calling the listener).
     */
    public void attachDataSource(List<?> items) {
        mItems = items;
        setText(items.isEmpty() ? "" : String.valueOf(items.get(0)));
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    private void showList() {
        if (mItems == null || mItems.isEmpty()) {
            return;
        }
        CharSequence[] labels = new CharSequence[mItems.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(mItems.get(i));
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setText(String.valueOf(mItems.get(which)));
                        if (mOnItemSelectedListener != null) {
                            mOnItemSelectedListener.onItemSelected(null, NiceSpinner.this, which, which);
                        }
                    }
                })
                .show();
    }
}
