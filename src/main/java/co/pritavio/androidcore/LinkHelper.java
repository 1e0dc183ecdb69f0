/*
 * Opens web links in a branded Custom Tab, and can first swap the link for a single sign-on URL
 * from the user service. openSSOLink shows a progress dialog and sends the stored API token, the
 * SSO id and the target URI. On success or failure the callbacks dismiss the dialog and call
 * openLink with either the returned login URL or the original URI.
 */
package co.pritavio.androidcore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.SSOLogin;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class LinkHelper {

    private static final String TAG = LinkHelper.class.getCanonicalName();

    /**
     * The toolbar color is read fresh on each call, so a change in stored tenant data shows on the
     * next link opened.
     */
    public static void openLink(final Activity activity, final Uri uri) {
        final CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder();

        // set the primary branding color
        customTabsIntentBuilder.setToolbarColor(ColorHelper.getPrimaryColor(activity));

        // pass along the title of the webpage to the toolbar
        customTabsIntentBuilder.setShowTitle(true);

        // provide animations when opening a link
        customTabsIntentBuilder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
        // The exit pair mirrors the start pair, so the tab slides back out to the right.
        customTabsIntentBuilder.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right);

        // back icon
        customTabsIntentBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_navigate_back));

        // build it and launch
        final CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();
        // When no activity can handle the intent, the exception is caught and nothing opens; the
        // caller is not told.
        try {
            customTabsIntent.launchUrl(activity, uri);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void openSSOLink(final Activity activity, final Uri uri, final String ssoId) {
        final ProgressDialog progress = new ProgressDialog(activity);
        // mutate gives this drawable its own state, so the color filter does not tint other
        // progress bars that share the same drawable.
        Drawable progressDrawable = new ProgressBar(activity).getIndeterminateDrawable().mutate();
        progressDrawable.setColorFilter(ColorHelper.getPrimaryColor(activity), PorterDuff.Mode.SRC_IN);
        progress.setIndeterminateDrawable(progressDrawable);
        progress.setMessage(activity.getString(R.string.loading));
        progress.show();
        // Needs a stored API token. The request sends it in authorization form, together with the
        // SSO id and the original URI as a string.
        Utils.getUserService(activity).ssoLogin(PreferenceHelper.getInstance(activity).getApiToken().getTokenForAuthorization(), ssoId, uri.toString())
                .enqueue(new AuthCallback(activity) {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Dismissed before parsing, so the dialog closes whichever link ends up
                        // opened.
                        progress.dismiss();
                        try {
                            SSOLogin ssoLogin = GsonHelper.getInstance().getObjectFromJson(response.body().string(), SSOLogin.class);
                            // Each level of the parsed response is checked, so a missing login or
                            // regular entry falls through to the plain link.
                            if (ssoLogin != null && ssoLogin.login != null && ssoLogin.login.regular != null) {
                                openLink(activity, Uri.parse(ssoLogin.login.regular.url));
                                return;
                            }
                        } catch (IOException e) {
                            // A failure reading the body also falls through to the original URI.
                            Log.e(TAG, e.getMessage());
                        }

                        // we didn't have an SSO link, so let's do a straight intent
                        openLink(activity, uri);
                    }

                    // Covers HTTP errors other than 401 and transport failures. A 401 is handled
                    // by AuthCallback's logout and never reaches here.
                    @Override
                    public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                        // if failed, just carry on with the intent
                        Log.e(TAG, "error logging into SSO: " + t.getMessage());
                        progress.dismiss();
                        openLink(activity, uri);
                    }
                });
    }

}
