/*
 * Loads settings JSON files into Android Bundles, either from classpath resources beside this
 * class or from a directory on disk. Both public loaders build a file name from one of four type
 * names, read the stream as UTF-16 text in readJsonStream, and pass the parsed JSONObject to
 * parseBundle, which recurses into nested objects. Scalar and integer-array values are written
 * through the valueSetters table, keyed by each value's exact class. Any JSONException along the
 * way, including a missing file or an unsupported value type, makes the public methods return an
 * empty Bundle rather than partial data.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc.settings;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.OGSCLogger;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSettingsLoader {
    private static final String TAG = "b";
    /**
     * Indexed by fileType, so valid types run from 0 to 3, matching isValidFileType.
     */
    private static String[] fileTypeNames = new String[]{"SettingReadIndex", "SettingWriteIndex", "VitalDataIndexes", "OtherInfo"};
    /**
     * Looked up with object.getClass(), so only these exact classes are accepted. org.json yields
     * Integer, Long or Double for a number, depending on its size and form.
     */
    private static final Map<Class<?>, BundleValueSetter> valueSetters = new HashMap<>();

    static {
        valueSetters.put(Boolean.class, new BundleValueSetter() {
            @Override
            public void set(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putBoolean(key, ((Boolean)value).booleanValue());
            }
        });
        valueSetters.put(Integer.class, new BundleValueSetter() {
            @Override
            public void set(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putInt(key, ((Integer)value).intValue());
            }
        });
        valueSetters.put(Long.class, new BundleValueSetter() {
            @Override
            public void set(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putLong(key, ((Long)value).longValue());
            }
        });
        valueSetters.put(Double.class, new BundleValueSetter() {
            @Override
            public void set(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putDouble(key, ((Double)value).doubleValue());
            }
        });
        valueSetters.put(String.class, new BundleValueSetter() {
            @Override
            public void set(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putString(key, (String)value);
            }
        });
        // Arrays that reach this setter may hold only integers. An empty array becomes an empty
        // integer list and [1, 2] becomes [1, 2]. An element such as a string or 1.5 throws, and
        // the public loaders turn that into an empty result.
        valueSetters.put(JSONArray.class, new BundleValueSetter() {
            @Override
            public void set(Bundle bundle, String key, Object value) throws JSONException {
                JSONArray jsonArray = (JSONArray)value;

                ArrayList<Integer> values = new ArrayList<>();

                if (jsonArray.length() == 0) {
                    bundle.putIntegerArrayList(key, values);
                    return;
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    Object element = jsonArray.get(i);
                    if (element instanceof Integer) {
                        values.add((Integer) element);
                    } else {
                        throw new JSONException("Unexpected type in an array: " + element.getClass());
                    }
                }

                bundle.putIntegerArrayList(key, values);
            }
        });
    }

    private static boolean isValidFileType(int fileType) {
        return fileType >= 0
                && fileType <= 3;
    }

    /**
     * Reads the classpath resource name + "_" + type name + ".json". For name "abc" and fileType 2
     * that is "abc_VitalDataIndexes.json", resolved against this class's package because it has no
     * leading slash. An empty name or an out-of-range type returns an empty Bundle without reading
     * anything.
     */
    public Bundle loadDefaultSettings(String name, int fileType) {
        if (TextUtils.isEmpty(name)) {
            return new Bundle();
        }

        if (!isValidFileType(fileType)) {
            return new Bundle();
        }

        name = name + "_";
        String fileName = name + fileTypeNames[fileType] + ".json";

        Bundle bundle;
        try {
            if (fileName == null) {
                throw new JSONException("illegal file name : null");
            }
            // getResourceAsStream returns null for a missing resource, and readJsonStream rejects
            // null with a JSONException.
            bundle = readJsonStream(JsonSettingsLoader.class.getResourceAsStream(fileName));
        } catch (JSONException e) {
            bundle = new Bundle();
        }
        return bundle;
    }

    /**
     * Reads dir + "/" + type name + ".json" from disk, for example "dir/SettingReadIndex.json" for
     * fileType 0. Unlike loadDefaultSettings, no name prefix is added.
     */
    public Bundle loadSettingsFromDirectory(String fileFullPath, int fileType) {
        if (TextUtils.isEmpty(fileFullPath)) {
            return new Bundle();
        }

        if (!isValidFileType(fileType)) {
            return new Bundle();
        }

        String filePath = fileFullPath + "/" + fileTypeNames[fileType] + ".json";

        Bundle bundle;
        try {
            bundle = readJsonFile(filePath);
        } catch (JSONException e) {
            bundle = new Bundle();
        }

        return bundle;
    }

    private Bundle readJsonFile(String filePath) throws JSONException {
        if (filePath == null) {
            throw new JSONException("illegal file path : null");
        }

        FileInputStream inputStream;
        try {
            // A missing file is rethrown as JSONException so callers need only one catch.
            // readJsonStream then closes the opened stream.
            inputStream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new JSONException("FileNotFoundException");
        }

        return readJsonStream(inputStream);
    }

    private Bundle readJsonStream(InputStream inputStream) throws JSONException {
        if (inputStream == null) {
            throw new JSONException("InputStream is null");
        }

        StringBuilder content = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            // The file is read as UTF-16. Java's UTF-16 decoder uses a leading byte-order mark to
            // choose the byte order and assumes big-endian when there is none.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-16"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
                // Every line ends up terminated by '\n', because readLine has already stripped the
                // original terminators.
                content.append('\n');
            }
        } catch (IOException e) {
            OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "readLine:", e.getMessage());
            throw new JSONException(e.getMessage());
        } finally {
            // Both the raw stream and the reader are closed here. A failure while closing also
            // ends the load with a JSONException.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "close:", e.getMessage());
                    throw new JSONException(e.getMessage());
                }
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "close:", e.getMessage());
                    throw new JSONException(e.getMessage());
                }
            }
        }

        // The decoded text is turned back into bytes with the platform default charset, and those
        // bytes are decoded as UTF-8 below.
        byte[] jsonBytes = content.toString().getBytes(Charset.defaultCharset());

        String jsonStr;
        try {
            // 先頭がBOMの場合は読み飛ばす
            if (jsonBytes.length >= 2 && ((jsonBytes[0] == (byte) 0xfe && jsonBytes[1] == (byte) 0xff)
                    || (jsonBytes[0] == (byte) 0xff && jsonBytes[1] == (byte) 0xfe))) {
                jsonStr = new String(jsonBytes, 2, jsonBytes.length, "UTF-8");
            } else {
                jsonStr = new String(jsonBytes, 0, jsonBytes.length, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new JSONException(e.getMessage());
        }

        JSONObject jsonObject = new JSONObject(jsonStr);
        return parseBundle(jsonObject);
    }

    /**
     * Converts one JSON object into a Bundle key by key. Null values are dropped, nested objects
     * become nested Bundles, arrays of objects become ArrayLists of Bundles, and other values go
     * to valueSetters. For example, {"a":{"b":1},"c":null} yields a Bundle holding only "a", which
     * itself holds int b = 1.
     */
    private Bundle parseBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();
        
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object object = jsonObject.get(key);
            if (object == null || object == JSONObject.NULL) {
                continue;
            }
            if (object instanceof JSONObject) {
                bundle.putBundle(key, parseBundle((JSONObject) object));
                continue;
            }
            
            if (object instanceof JSONArray) {
                JSONArray array = (JSONArray) object;
                
                int length = array.length();
                // Empty arrays, and arrays whose first element is not an object, fall through to
                // the JSONArray setter, which stores an integer list.
                if (length == 0) {
                    // do nothing.
                    
                } else if (array.get(0) instanceof JSONObject) {
                    ArrayList<Parcelable> result = new ArrayList<>();
                    
                    for (int i = 0; i < length; i++) {
                        Object element = array.get(i);
                        // The first element decides what kind of array this is. Any later element
                        // that is not an object, as in [{}, 1], throws.
                        if (element instanceof JSONObject) {
                            result.add(parseBundle((JSONObject) element));
                        } else {
                            throw new JSONException("Unsupported JSONArray type: " + object.getClass());
                        }
                    }
                    
                    bundle.putParcelableArrayList(key, result);
                    continue;
                }
            }
            

            // Strings, booleans and numbers also arrive here. An unlisted class throws, which
            // abandons the whole file.
            BundleValueSetter valueSetter = valueSetters.get(object.getClass());
            if (valueSetter == null) {
                throw new JSONException("Unsupported type: " + object.getClass());
            }
            valueSetter.set(bundle, key, object);
        }
        
        return bundle;
    }

    /**
     * Writes one typed JSON value into a Bundle under the given key. An implementation may throw
     * JSONException to reject the value.
     */
    public interface BundleValueSetter {
        void set(Bundle bundle, String key, Object value) throws JSONException;
    }
}
