package co.pritavio.androidcore.model.parser;

import co.pritavio.androidcore.model.component.ComponentSet;
import co.pritavio.androidcore.model.component.ErrorComponent;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Generic json adapter for de-serializing data.
 */
public class ComponentAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    private static final String KEY_KEY = "key";

    @Override
    public final T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The element must be a JSON object, or this cast throws.
        final JsonObject jsonObject = (JsonObject) json;
        // A missing "key" member throws JsonParseException that includes the whole object.
        final JsonElement jsonPrimitive = get(jsonObject, KEY_KEY);
        final Type type = typeForName(jsonPrimitive);
        // The concrete class is not Component itself, so Gson does not call this adapter again for
        // it.
        return context.deserialize(json, type);
    }

    private Type typeForName(JsonElement jsonPrimitive) {
        // getComponentClass already falls back to ErrorComponent. The catch runs only when the key
        // value cannot be read as a string (null or an object), and then so does the fallback.
        try {
            // Trying to map to a model class in the ComponentSet.
            return ComponentSet.getInstance().getComponentClass(jsonPrimitive.getAsString());
        } catch (Exception ignored) {
            // Trying to map to a component class inside the model.parser package.
            try {
                return Class.forName(getClass().getPackage().getName() + "." + jsonPrimitive.getAsString());
            } catch (ClassNotFoundException | RuntimeException e) {
                // Error component for handling unrecognized data.
                return ErrorComponent.class;
            }
        }
    }

    private JsonElement get(JsonObject wrapper, String memberName) {
        final JsonElement elem = wrapper.get(memberName);
        if (elem == null) {
            // Throws instead of returning null so the failure shows the offending object.
            throw new JsonParseException("no '" + memberName + "' member found in json file: " + wrapper);
        }
        return elem;
    }

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty(KEY_KEY, src.getClass().getName());
        return context.serialize(src);
    }
}
