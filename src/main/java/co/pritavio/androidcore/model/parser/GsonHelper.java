/*
 * Parses JSON into the model classes through one shared Gson instance built on first use. That
 * instance routes every Component field through ComponentAdapter, so the concrete subclass is
 * picked from each object's key, and it skips fields chosen by AnnotationExclusionStrategy.
 * getApplicationFromAsset reads application.json from the app assets and hands it to
 * getObjectFromJson, which returns null when Gson throws a parse error. getJsonFromObject uses the
 * same configuration in the other direction, with pretty printing.
 */
package co.pritavio.androidcore.model.parser;

import android.content.Context;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.component.Component;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Helper for parsing data using one of the different deserialization modes.
 */
public class GsonHelper {

    private static final String TAG = GsonHelper.class.getCanonicalName();

    private static GsonHelper mGsonHelper;

    private Gson mGson;

    public static GsonHelper getInstance() {
        if (mGsonHelper == null) {
            mGsonHelper = new GsonHelper();
            // mGson is assigned before getInstance returns, so callers never see the helper
            // without its Gson.
            mGsonHelper.mGson = new GsonBuilder()
                    .registerTypeAdapter(Component.class, new ComponentAdapter<Component>())
                    .setExclusionStrategies(new AnnotationExclusionStrategy())
                    .setPrettyPrinting()
                    .create();
        }
        return mGsonHelper;
    }

    public Application getApplicationFromAsset(Context context) {
        // If the asset cannot be read this json is null, and Gson's fromJson returns null for null
        // input, so the result is null too.
        String json = loadJSONFromAsset(context, "application.json");
        return getObjectFromJson(json, Application.class);
    }

    /**
     * Returns null for empty or unparsable JSON, which callers handle as a missing answer.
     */
    public <T> T getObjectFromJson(String json, Class<T> classOfT) {
        return getObjectFromJson(json, (Type) classOfT);
    }

    public <T> T getObjectFromJson(String json, Type typeOfT) {
        try {
            return mGson.fromJson(json, typeOfT);
        } catch (JsonParseException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    public String getJsonFromObject(Object obj, Class classOfObj) {
        return mGson.toJson(obj, classOfObj);
    }

    private static String loadJSONFromAsset(Context context, String fileName) {
        String json;
        try {
            InputStream is = context.getAssets().open(fileName);
            // available() and a single read may stop short of the end, so read until it.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = is.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            is.close();
            // The bytes are decoded as UTF-8 only once the whole file is buffered, so a multibyte
            // character split across two chunks stays intact.
            json = buffer.toString("UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;
    }

}
