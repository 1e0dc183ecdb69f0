package co.pritavio.androidcore.view.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scans one code with the camera and finishes with RESULT_OK and the scanned text as the result
 * intent's data URI (an onboarding or reset-password link). Backing out finishes with
 * RESULT_CANCELED. The caller must hold the camera permission.
 */
public class BarcodeScannerActivity extends AppCompatActivity {
    private static final String TAG = BarcodeScannerActivity.class.getCanonicalName();

    private DecoratedBarcodeView mBarcodeView;

    /**
     * Receives the decoded code. decodeSingle stops decoding after the first result.
     */
    final BarcodeCallback mCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            onScanned(result.getText());
        }
    };

    /**
     * Generate an Intent for this Activity.
     *
     * @param context the calling context
     * @return an Intent to be used in startActivityForResult()
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, BarcodeScannerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);
        mBarcodeView = findViewById(R.id.barcode_view);
        mBarcodeView.decodeSingle(mCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the camera; it is released again in onPause.
        mBarcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }

    /**
     * Returns the scanned text to the caller as the result intent's data URI.
     *
     * @param text the decoded contents of the code
     */
    void onScanned(String text) {
        Log.d(TAG, "scanned: " + text);
        Intent data = new Intent();
        data.setData(Uri.parse(text));
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
