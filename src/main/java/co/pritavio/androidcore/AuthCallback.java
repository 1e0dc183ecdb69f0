/*
 * Turns a Retrofit callback for raw response bodies into onSuccess and onFail, logging the user
 * out when the server answers 401.
 */
package co.pritavio.androidcore;

import android.app.Activity;
import android.content.Context;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AuthCallback implements Callback<ResponseBody> {

    private PreferenceHelper mPrefs;
    private Context mContext;

    public AuthCallback(Context context) {
        mContext = context;

        // initialize the prefs
        mPrefs = PreferenceHelper.getInstance(context);
    }

    abstract public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response);

    abstract public void onFail(Call<ResponseBody> call, ErrorBody body, Throwable t);

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (!response.isSuccessful()) {
            // A 401 triggers logout and calls neither onSuccess nor onFail, so subclasses get no
            // callback for it.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                logout();
            } else {
                try {
                    // If reading the error body throws IOException, onFail gets a null body and a
                    // generic message. Otherwise the raw text goes into the exception, for example
                    // "HTTP 500. {...}".
                    String errorString = response.errorBody().string();
                    // try to parse the error response to our error object
                    ErrorBody error = GsonHelper.getInstance().getObjectFromJson(errorString, ErrorBody.class);
                    onFail(call, error, new Exception("HTTP " + response.code() + ". " + errorString));
                } catch (IOException eParse) {
                    onFail(call, null, new Exception("HTTP " + response.code() + ". Couldn't parse server error."));
                }
            }
        } else {
            onSuccess(call, response);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Transport failures, such as having no network, reach onFail with no error body.
        onFail(call, null, t);
    }

    /**
     * Logout the user
     */
    private void logout() {
        // An Activity context goes through Utils.logout; any other context only calls
        // PreferenceHelper.logout.
        if (mContext instanceof Activity) {
            Utils.logout((Activity) mContext);
        } else {
            mPrefs.logout();
        }
    }
}
