/*
 * Static helpers for the Android app. They build the Retrofit UserService over an OkHttp client,
 * log the user out, map icon names to font icons, produce BCP-47 tags on old platform versions,
 * show or hide the keyboard, wire action-bar views and tint widgets with the primary color.
 * getUserService takes the base URL from the stored PublicConfig, or else from the base_api_url
 * resource, and hands it to getUserServiceWithURL, which adds Gson and a logging interceptor on
 * top of getNewHttpClient. logout uses that service to tell the server, then clears preferences
 * and restarts at LoginActivity. The class holds no mutable state.
 */
package co.pritavio.androidcore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.user.LogoutRequest;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.typeface.IIcon;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {

    private static final String TAG = Utils.class.getCanonicalName();
    private static final String LOCALE_SEP = "-";

    /**
     * Iconify uses curly braces in its strings so I have to add those in to set the
     * text on the text view.
     * @param input made for String resources
     * @return surround the input with {}
     */
    public static String getBracketedIconifyString(String input){
        return "{" + input + "}";
    }

    /**
     * Tries two lookups and falls back to a circle icon. A null name throws NullPointerException
     * from replace, which is not caught.
     */
    public static IIcon getFontIcon(String name){
        try {
            // Replacing "fa-" first turns the prefix into "faw_" before the remaining hyphens
            // become underscores. For example, "fa-arrow-left" becomes "faw_arrow_left".
            return FontAwesome.Icon.valueOf(name.replace("fa-", "faw_").replace("-", "_"));
        } catch (IllegalArgumentException e){
            Log.e(TAG, e.getMessage());
        }

        try {
            // try to look up manually
            FontAwesomeIcons target = FontAwesomeIcons.valueOf(name.replace("-", "_"));
            FontAwesome fontset = new FontAwesome();
            for (Map.Entry<String,Character> ent : fontset.getCharacters().entrySet()) {
                if(ent.getValue().equals(target.character())){
                    // Returns the first key with a matching character. If that key is not an Icon
                    // constant, valueOf throws IllegalArgumentException, which is caught below and
                    // leads to the fallback icon.
                    return FontAwesome.Icon.valueOf(ent.getKey());
                }
            }
        } catch (IllegalArgumentException e){
            Log.e(TAG, e.getMessage());
        }

        // if all searching fails, use a circle icon
        return FontAwesome.Icon.faw_circle_o;
    }

    /**
     * @param locale normal Java Locales
     * @return the BCP-47 style language tag.
     */
    public static String toBcp47LanguageCode(Locale locale){
        // On API 21 and later the platform builds the tag. Below that, it is rebuilt by hand. For
        // example, Locale("iw","IL") gives "he-IL", Locale("en","usa") gives "en" because the
        // country is dropped, and an empty language gives "und".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return locale.toLanguageTag();
        } else {
            String language = locale.getLanguage();
            String country = locale.getCountry();
            String variant = locale.getVariant();
            
            // This runs before the language checks so the rewritten "nn" then passes through the
            // same validation as any other language.
            if(language.equals("no") && country.equals("NO") && variant.equals("NY")){
                // Norwegian Nynorsk
                language = "nn";
                country = "NO";
                variant = "";
            }

            // Accepts 2 to 8 letters. For example, "en" passes, while a language containing a
            // digit becomes "und".
            if (language.isEmpty() || !language.matches("\\p{Alpha}{2,8}")) {
                language = "und";       // Follow the Locale#toLanguageTag() implementation
            } else if (language.equals("iw")) {
                language = "he";        // correct deprecated "Hebrew"
            } else if (language.equals("in")) {
                language = "id";        // correct deprecated "Indonesian"
            } else if (language.equals("ji")) {
                language = "yi";        // correct deprecated "Yiddish"
            }

            // ensure valid country code, if not well formed, it's omitted
            if (!country.matches("\\p{Alpha}{2}|\\p{Digit}{3}")) {
                country = "";
            }

            // variant subtags that begin with a letter must be at least 5
            // characters long, otherwise omitted
            String variant2 = "";
            if (variant.matches("\\p{Alnum}{5,8}|\\p{Digit}\\p{Alnum}{3}")) {
                variant2 = variant;
            }

            // Joins the surviving parts with "-". A Locale("no","NO","NY") therefore ends up as
            // "nn-NO", because its variant was cleared.
            StringBuilder tag = new StringBuilder(language);
            if (!country.isEmpty()) {
                tag.append(LOCALE_SEP).append(country);
            }
            if (!variant2.isEmpty()) {
                tag.append(LOCALE_SEP).append(variant2);
            }

            return tag.toString();
        }
    }
    
    /**
     * toggleSoftInput toggles rather than only showing, so calling this while the keyboard is
     * already up can hide it.
     */
    public static void showKeyboard(Context applicationContext){
        InputMethodManager imm = (InputMethodManager) applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(View anyView){
        InputMethodManager imm = (InputMethodManager) anyView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view's window token selects the window whose keyboard is hidden, so the view must be
        // attached to a window.
        imm.hideSoftInputFromWindow(anyView.getWindowToken(), 0);
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call; nothing is cached. A stored
     * PublicConfig's api_base_url wins over the bundled resource URL.
     */
    public static UserService getUserService(Context context) {

        PublicConfig config = PreferenceHelper.getInstance(context).getConfig();
        if (config == null) {
            return getUserServiceWithURL(context.getString(R.string.base_api_url));
        } else {
            return getUserServiceWithURL(config.api_base_url);
        }
    }

    /**
     * Returns the builder rather than a client so callers can add interceptors before build().
     * cache(null) turns off response caching.
     */
    public static OkHttpClient.Builder getNewHttpClient() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null);

        // Covers API 16 through 21, where TLS 1.2 is set up here through an explicit TLSv1.2
        // SSLContext wrapped in Tls12SocketFactory.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){
            try {
                //Creating an SSLSocketFactory that uses our TLSv1.2 ONLY Configuration
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the SSLContext use the default key managers, trust managers
                // and random source.
                sc.init(null, null, null);
                okHttpClientBuilder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                //Creating a ConnectionSpec that only allows TLSv1.2
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                //Use that ConnectionSpec
                List<ConnectionSpec> specs = new ArrayList<>();

                // OkHttp tries the specs in list order: TLS 1.2 MODERN_TLS first, then
                // COMPATIBLE_TLS. CLEARTEXT lets the client reach plain http URLs.
                specs.add(cs);

                // fall back to the compatible and cleartext specs
                specs.add(ConnectionSpec.COMPATIBLE_TLS);

                specs.add(ConnectionSpec.CLEARTEXT);

                okHttpClientBuilder.connectionSpecs(specs);
            } catch (Exception exc) {
                // If any step fails, the error is logged and the builder is returned with whatever
                // settings were already applied.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return okHttpClientBuilder;
    }

    /**
     * Retrofit throws IllegalArgumentException if url does not parse, or if it has a path that
     * does not end in "/". Level NONE makes the logging interceptor write nothing.
     */
    public static UserService getUserServiceWithURL(String url) {
        OkHttpClient okHttpClient = Utils.getNewHttpClient()
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                .build();

        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build().create(UserService.class);
    }

    /**
     * This code initializes background color, the show-menu item-click,
     * and the tooltip long-click.
     *
     * The goal here is to minimize the code in _every menu implementation_.
     */
    public static void initializeActionView(final View actionview,
            final Menu menu,
            final MenuItem menuItem,
            final Context context) {
        // Implement the standard ripple background (API 21 only)
        TypedValue outValue = new TypedValue();
        // Kept final so the long-click listener can resolve actionBarSize from the same theme
        // later.
        final Resources.Theme theme = context.getTheme();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        }
        else {
            theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        }
        actionview.setBackgroundResource(outValue.resourceId);

        // Implement on-click behavior
        actionview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A click is forwarded as if the menu item itself had been chosen, with no flags.
                menu.performIdentifierAction(menuItem.getItemId(), 0);
            }
        });

        // Implement toast tooltip on long-click
        actionview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Get the location of the icon on the screen
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // With some large estimate of the length of the tooltip text,
                // scooch it to the left so that it comes close to, but does not stray too far off the right side of the screen.
                int xOffscreen = v.getContentDescription().length() * 20;

                // Get the height of the ActionBar
                int actionbarHeight = 0;
                TypedValue tv = new TypedValue();
                // If the attribute does not resolve, the height stays 0 and the toast sits at the
                // very top.
                if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
                }

                Toast toast = Toast.makeText(v.getContext(), v.getContentDescription(), Toast.LENGTH_SHORT);
                // With TOP|RIGHT gravity, the x offset is measured from the right edge and the y
                // offset from the top. This places the toast just under the action bar.
                toast.setGravity(Gravity.TOP|Gravity.RIGHT,  xOffscreen,actionbarHeight);
                toast.show();
                return true;
            }
        });
    }

    public static void logout(Activity activity) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(activity);
        // The server call and analytics event happen only with a stored token. Clearing
        // preferences and going to the login screen happen in every case.
        if (prefs.getApiToken() != null) {
            LogoutRequest request = new LogoutRequest(FirebaseInstanceId.getInstance().getId(), prefs.getFirebasePushToken());
            UserService userService = Utils.getUserService(activity);
            // The token is read as an argument before enqueue returns. prefs.logout() on the next
            // lines can therefore clear it without affecting the request.
            userService.logout(prefs.getApiToken().getTokenForAuthorization(), request).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // errorBody is set only for non-2xx replies, and reading it with string()
                        // can throw IOException. Both callbacks only log.
                        if (response.errorBody() != null) {
                            Log.e(TAG, "error logging out: " + response.errorBody().string());
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, t.getMessage());
                }
            });

            AnalyticsHelper.getInstance(activity).sendLogoutEvent();
        }

        prefs.logout();

        // The current activity is finished before LoginActivity starts, leaving the login screen
        // in place of the current one.
        activity.finish();
        activity.startActivity(LoginActivity.newIntent(activity, null, false));
    }

    public static void setColors(Context context, ProgressDialog progressDialog, View... views) {
        int filterColor = ColorHelper.getPrimaryColor(context);
        PorterDuffColorFilter porterDuffColorFilter = AppCompatDrawableManager.getPorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_IN);

        // One-entry list whose only color is the primary color, shared by every tinted view below.
        ColorStateList colorStateList = new ColorStateList(new int[][]{ new int[]{ 0 } }, new int[] { filterColor });

        for (View view : views) {
            // Branch order matters: the AppCompat check box and radio button are Buttons, and
            // Button and EditText are TextViews, so the more specific types must be tested first.
            // Views of any other type are left unchanged.
            if (view instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox)view).setSupportButtonTintList(colorStateList);
            } else if (view instanceof AppCompatRadioButton) {
                ((AppCompatRadioButton)view).setSupportButtonTintList(colorStateList);
            } else if (view instanceof Button) {
                view.getBackground().setColorFilter(porterDuffColorFilter);
            } else if (view instanceof AppCompatEditText) {
                ((AppCompatEditText) view).setSupportBackgroundTintList(colorStateList);
                // Besides the background tint, the text cursor is recolored through reflection.
                setCursorDrawableColor((EditText)view, filterColor);
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(filterColor);
            } else if (view instanceof ProgressBar) {
                ((ProgressBar)view).getIndeterminateDrawable().setColorFilter(ColorHelper.getPrimaryColor(context), PorterDuff.Mode.SRC_IN);
            }
        }

        if (progressDialog != null) {
            // A throwaway ProgressBar supplies the default indeterminate drawable. mutate() gives
            // it its own state, so the color filter does not reach other drawables sharing that
            // state.
            ProgressBar progressBar = new ProgressBar(context);
            Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(ColorHelper.getPrimaryColor(context), PorterDuff.Mode.SRC_IN);
            progressDialog.setIndeterminateDrawable(drawable);
        }
    }

    /**
     * Copies TextView's private cursor resource id into two freshly loaded, tinted drawables and
     * stores them in the Editor's mCursorDrawable array. Any failure, such as a missing field or a
     * null editor, is swallowed, and the cursor keeps its default look.
     */
    private static void setCursorDrawableColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            // the reflection below is skipped on API 28 and later
            return;
        }

        try {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1] = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) { }
    }
}
