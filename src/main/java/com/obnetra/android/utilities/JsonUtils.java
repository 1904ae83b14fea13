package com.obnetra.android.utilities;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps between JSONObject and classes annotated with JsonType. Only public fields, as returned by
 * getFields, that carry JsonField take part.
 */
public class JsonUtils {

    /**
     * Parse JSON string to T object. T is declared object which (or which parent) is marked with
     * {@link JsonType} annotation. T object must has default constructor.
     * @param clazz - target class
     * @param json - JSON string
     * @return instant of T type
     * @throws JSONException
     */
    public static <T> T parse(Class<T> clazz, String json) throws JSONException {
        return parse(clazz, new JSONObject(json));
    }
    
    /**
     * Parse JSON object to an object of T class. T is declared object which (or which parent) is marked with
     * {@link JsonType} annotation. 
     * @param clazz
     * @param object
     * @return
     * @throws JSONException
     */
    public static <T> T parse(Class<T> clazz, JSONObject object) throws JSONException {
        // Stays null if the class cannot be created, for example when it has no public no-argument
        // constructor. An access failure on a field returns the partly filled object.
        T resulting = null;
        try {
            resulting = clazz.newInstance();
            // A class without JsonType comes back as a fresh default instance with no fields read.
            if (isJsonClass(clazz)) {
                for (Field field : clazz.getFields()) {
                    if (isJsonField(field)) {
                        JsonField annotation = field.getAnnotation(JsonField.class);
                        String name = annotation.name();
                        boolean required = annotation.required();
                        if (object.has(name)) {
                            // it's json object
                            if (isJsonClass(field.getType())) {
                                field.set(resulting, parse(field.getType(), object.getJSONObject(name)));
                            } else // it's array
                            if (field.getType().isAssignableFrom(ArrayList.class)) {
                                Type type = field.getGenericType();
                                if (type instanceof ParameterizedType) {
                                    Type[] types = ((ParameterizedType)type).getActualTypeArguments();
                                    if(types.length > 0) {
                                        field.set(resulting, parse((Class) types[0], object.getJSONArray(name)));
                                    } else {
                                        throwGenericsException(clazz.getSimpleName(), field.getName());
                                    }
                                } else {
                                    throwGenericsException(clazz.getSimpleName(), field.getName());
                                }
                            } else // it's boolean
                            if (field.getType().equals(Boolean.class)) {
                                // A JSON null becomes a Java null for the boxed types.
                                field.set(resulting, object.isNull(name) ? null : object.getBoolean(name));
                            } else // it's int
                            if (field.getType().equals(Integer.class)) {
                                field.set(resulting, object.isNull(name) ? null : object.getInt(name));
                            } else // it's String
                            if (field.getType().equals(String.class)) {
                                // A JSON null for a String field becomes an empty string rather
                                // than null.
                                field.set(resulting, object.isNull(name) ? "" : object.getString(name));
                            } else // it's double
                            if (field.getType().equals(Double.class)) {
                                field.set(resulting, object.isNull(name) ? null : object.getDouble(name));
                            } else // it's Long
                                if (field.getType().equals(Long.class)) {
                                    field.set(resulting, object.isNull(name) ? null : object.getLong(name));
                            }
                        } else if (required) { //field is requires but no info in JSON
                            // Throws when a required field's name is missing from the JSON. An
                            // optional missing field is set to null instead.
                            throw new JSONException("Objects are different (cannot find field " + clazz.getSimpleName() + "." + field.getName() + " in  JSON: " + object);
                        } else {
                            field.set(resulting, null);
                        }
                    }
                }
            } 
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return resulting;
        
    }
    /**
     * Parse JSON array to an array of T objects. T is declared object which has JsonType annotation. 
     * @param clazz
     * @param array
     * @return
     * @throws JSONException
     */
    public static <T> ArrayList<T> parse(Class<T> clazz, JSONArray array) throws JSONException {
        ArrayList<T> resulting = CollectionUtils.newList();
        for (int i = 0; i < array.length(); i++) {
            // An entry that is not an object becomes an empty JSONObject here. It then parses to a
            // default instance, or throws if the class has required fields. Null results are left
            // out.
            T element = parse(clazz, jsonobject(array, i));
            if(element != null) {
                resulting.add(element);
            }
        }        
        return resulting;
    }

    private static void throwGenericsException(String className, String fieldName) throws JSONException {
        throw new JSONException("List " + className + "." + fieldName + " does not declare generic type");
    }
    
    /**
     * Makes a JSON object from passed object
     * @param obj - java object
     * @return JSON object
     */
    public static <T> JSONObject json(T obj) {
        // The result is always a JSONObject. It is empty when the class lacks JsonType, and access
        // or JSON errors leave it partly filled.
        JSONObject returnable = new JSONObject();
        Class<?> clazz = obj.getClass();
        try {
            if (isJsonClass(obj.getClass())) {
                for (Field field : clazz.getFields()) {
                    if (!isJsonField(field)) {
                        continue;
                    }
                    JsonField annotation = field.getAnnotation(JsonField.class);
                    String name = annotation.name();
                    Object value = field.get(obj);
                    if(isJsonClass(field.getType()) && value != null) {
                        // Nested JsonType values and lists of them are converted recursively, as
                        // parse reads them. Everything else is put into the object as it is; a
                        // null leaves the name out.
                        returnable.put(name, json(value));
                    } else if(field.getType().isAssignableFrom(ArrayList.class) && value != null) {
                        returnable.put(name, json((Collection<?>) value));
                    } else {
                        returnable.put(name, value);
                    }
                    
                }
            } 
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        }
        return returnable;
    }
    
    /**
     * Makes a JSON array object from passed collection
     * @param c - java collection
     * @return JSON objects array
     */
    public static<T> JSONArray json(Collection<T> c) {
        JSONArray array = new JSONArray();
        for (T element : c) {
            array.put(json(element));
        }
        
        return array;
    }
    
    /**
     * Makes a new JSON array object
     * @return a new instance of JSON array
     */
    public static JSONArray jsonarray() {
        return new JSONArray();
    }
    
    /**
     * Tries to make JSON array from passed string. If it fails (by some way) it returns fallback array. 
     * @param string - input char sequence
     * @param fallbackArray - default JSON array
     * @return a new instance of JSON array or fallback array. 
     */
    public static JSONArray jsonarray(String string, JSONArray fallbackArray) {
        // A string that does not parse yields fallbackArray itself, not a copy.
        JSONArray resulting = fallbackArray;
        try {
            resulting = jsonarray(string);
        } catch (JSONException e) {
        }
        
        return resulting;
    }
    
    /**
     * Makes a new JSON array object from passed string
     * @param string - json formatted string
     * @return a new instance of JSON array
     * @throws JSONException
     */
    public static JSONArray jsonarray(String string) throws JSONException {
        return new JSONArray(string);
    }
    
    /**
     * Gets JSON object from passed JSON array
     * @param array - JSON array
     * @param position - position of JSON object in the passed array
     * @return JSON object, if no object at passed position, returns a new instance of JSON object
     */
    public static JSONObject jsonobject(JSONArray array, int position) {
        JSONObject result = new JSONObject();
        try {
            // A position past the end, or an entry that is not an object, gives a new empty
            // JSONObject rather than an exception.
            if(array.length() > position) {
                result = array.getJSONObject(position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    private static boolean isJsonField(Field field) {
        return field.isAnnotationPresent(JsonField.class);
    }
    
    private static boolean isJsonClass(Class<?> clazz) {
        return clazz.isAnnotationPresent(JsonType.class);
    }
}
