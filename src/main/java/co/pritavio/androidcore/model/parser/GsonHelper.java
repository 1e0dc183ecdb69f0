package co.pritavio.androidcore.model.parser;

import android.content.Context;

import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.component.Component;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
            // The adapter applies to values declared as Component, so lists of Component go
            // through key-based lookup.
            mGsonHelper.mGson = new GsonBuilder()
                    .registerTypeAdapter(Component.class, new ComponentAdapter<Component>())
                    .setExclusionStrategies(new AnnotationExclusionStrategy())
                    .setPrettyPrinting()
                    .create();
        }
        return mGsonHelper;
    }

    /**
     * Returns null when the asset cannot be read.
     */
    public Application getApplicationFromAsset(Context context) {
        String json = loadJSONFromAsset(context, "application.json");
        return getObjectFromJson(json, Application.class);
    }

    public <T> T getObjectFromJson(String json, Class<T> classOfT) {
        return mGson.fromJson(json, classOfT);
    }

    public <T> T getObjectFromJson(String json, Type typeOfT) {
        return mGson.fromJson(json, typeOfT);
    }

    public String getJsonFromObject(Object obj, Class classOfObj) {
        return mGson.toJson(obj, classOfObj);
    }

    private static String loadJSONFromAsset(Context context, String fileName) {
        String json;
        // Any IOException prints its trace, and the method returns null rather than throwing.
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Asset bytes are decoded as UTF-8.
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;
    }

}
