/*
 * Picks which tenant the app logs in to, then hands off to LoginActivity. onCreate takes one of
 * three paths. A saved tenant ID starts the app at once. A saved password fetches the tenant list
 * through getTenants. Otherwise MultiTenantPasswordDialog asks for a password and reports back
 * through onDialogResult. Fetched tenants end up in setTenants, which fills the spinner, and
 * choosing a real entry there calls startApp, which saves the ID and closes this screen.
 */
package co.pritavio.androidcore.view.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.Tenant;
import co.pritavio.androidcore.model.tenant.TenantsResponse;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.angmarch.views.NiceSpinner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MultiTenantActivity extends AppCompatActivity implements MultiTenantPasswordDialog.OnDialogResultListener {
    private static final String TAG = MultiTenantActivity.class.getCanonicalName();

    private static final int REQUEST_CODE_PASSWORD = 1;

    /**
     * Extra key under which MultiTenantPasswordDialog puts the fetched tenants as an ArrayList;
     * onDialogResult reads them back with the same key.
     */
    public static final String EXTRA_TENANTS = "LaunchActivity.Tenants";

    private PreferenceHelper mPrefs;
    private NiceSpinner mSpinner;
    /**
     * This is the same list object that is handed to the spinner, so a spinner position indexes
     * straight into it, with the placeholder at 0.
     */
    private List<Tenant> mTenants;

    public static Intent newIntent(Context context) {
        return new Intent(context, MultiTenantActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.demoapp_tenant_entry);

        mPrefs = PreferenceHelper.getInstance(this);

        mSpinner = findViewById(R.id.tenant_spinner);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long
                    id) {
                final Tenant tenant = mTenants.get(position);
                // The placeholder from setTenants has an empty external_id, so picking position 0
                // does nothing and the screen stays open.
                if (!TextUtils.isEmpty(tenant.external_id)) {
                    startApp(tenant.external_id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A saved ID skips the list entirely. startApp writes it, so after the first choice later
        // launches go straight to login.
        if (!TextUtils.isEmpty(mPrefs.getMultiTenantID())) {
            // If there's a saved ID, just send into login directly.
            startApp(mPrefs.getMultiTenantID());
        } else {
            // Prompt for password if one isn't saved, and use that to fetch a list of valid tenants.
            String multiTenantPassword = PreferenceHelper.getInstance(this).getMultiTenantPassword();
            if (!TextUtils.isEmpty(multiTenantPassword)) {
                getTenants(multiTenantPassword);
            } else {
                showAuthDialog();
            }
        }
    }

    /**
     * Inserts the placeholder at index 0 of the given list itself rather than a copy, then
     * attaches that same list. This keeps mTenants and the spinner in step: with two fetched
     * tenants the spinner shows three rows, and row 2 maps to the second tenant.
     */
    private void setTenants(List<Tenant> tenants) {
        mTenants = tenants;

        Tenant blankTenant = new Tenant();
        blankTenant.name = "Select a tenant...";
        blankTenant.external_id = "";
        mTenants.add(0, blankTenant);
        mSpinner.attachDataSource(tenants);
    }

    /**
     * Start the app with LoginActivity, saving the given tenant ID.
     */
    private void startApp(String tenantID) {
        mPrefs.setMultiTenantId(tenantID);
        // finish() removes this screen from the back stack, so backing out of login does not
        // return to tenant selection.
        startActivity(LoginActivity.newIntent(this, null, false));
        finish();
    }

    /**
     * Show dialog to prompt for password.
     */
    private void showAuthDialog() {
        MultiTenantPasswordDialog fragment = new MultiTenantPasswordDialog();
        Bundle args = new Bundle();
        // The dialog hands this code back in onDialogResult. With no target fragment set, the
        // dialog takes this activity as its listener in onAttach.
        args.putInt(MultiTenantPasswordDialog.ARG_REQUEST_CODE, REQUEST_CODE_PASSWORD);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "password");
    }

    /**
     * Get the list of tenants the user has access to, given the password.
     * If the list fetch was successful, now show a spinner of available tenants to pick from.
     */
    private void getTenants(final String password) {
        // This path runs only when a password was saved earlier; when the user types one, the
        // dialog sends its own request.
        Call<ResponseBody> call = Utils.getUserServiceWithURL(getString(R.string.base_api_url)).getTenants(password);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        // Save password for future use
                        PreferenceHelper.getInstance(MultiTenantActivity.this).setMultiTenantPassword(password);

                        TenantsResponse tenantsResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), TenantsResponse.class);
                        if (tenantsResponse != null) {
                            setTenants(tenantsResponse.tenants);
                        }
                    } else {
                        if (response.errorBody() != null) {
                            ErrorBody error = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
                            if (error != null) {
                                // A parsed error shows its detail and reopens the dialog, so a
                                // stale saved password can be replaced; the dialog saves the new
                                // one once it works.
                                Toast.makeText(MultiTenantActivity.this, error.detail, Toast.LENGTH_SHORT).show();
                                Log.e(TAG, String.format("code: %s, detail: %s ", error.code, error.detail));
                                // Bring up password dialog again, so they can fix their password
                                showAuthDialog();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, String.format("error parsing response: %s ", e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure also falls back to the dialog, which sends its own request.
                Log.e(TAG, "error getting tenants: " + t.getMessage());
                // Ask again, so the user can retry.
                showAuthDialog();
            }
        });
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        // Cancel arrives as RESULT_CANCELED with null data and closes the activity. A successful
        // dialog sends RESULT_OK with the tenant list, which goes through setTenants just like a
        // direct fetch.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                finish();
                return;
            }
            // Data included after successful retrieval of tenants
            setTenants((ArrayList) data.getSerializableExtra(MultiTenantActivity.EXTRA_TENANTS));
        } else {
            finish();
        }
    }
}
