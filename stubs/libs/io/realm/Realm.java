/*
 * Stand-in for the Realm database (io.realm:realm-android-library), whose native library loads only on
 * Android, not on the JVM that runs this app under Robolectric. It keeps RealmObjects by class and
 * @PrimaryKey in memory, and writes them as JSON to a file in the app's files folder on every commit;
 * Realm.init reads that file back, so what was kept survives a restart of the app. Like Realm, each
 * getDefaultInstance is matched by a close; the last close closes the instance, and the next
 * getDefaultInstance opens the file anew.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final String FILE_NAME = "default.realm";
    private static final Gson GSON = new Gson();
    private static File defaultFile;
    private static Realm defaultInstance;

    private final File file;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    final List<Runnable> changeListeners = new ArrayList<>();
    long version;
    private boolean inTransaction;
    private int openCount;

    private Realm(File file) {
        this.file = file;
        load();
    }

    public static synchronized void init(Context context) {
        defaultFile = new File(context.getFilesDir(), FILE_NAME);
        defaultInstance = null;
    }

    /**
     * This stub shares one instance across every thread, unlike Realm, whose instances are
     * confined to the thread that opened them.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultFile == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        if (defaultInstance == null) {
            defaultInstance = new Realm(defaultFile);
        }
        defaultInstance.openCount++;
        return defaultInstance;
    }

    public void close() {
        synchronized (Realm.class) {
            if (openCount > 0 && --openCount == 0 && defaultInstance == this) {
                defaultInstance = null;
            }
        }
    }

    public boolean isClosed() {
        return openCount == 0;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Calling this with a transaction already open is not refused here, unlike Realm, which throws
     * on a nested transaction.
     */
    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        version++;
        save();
        for (Runnable listener : new ArrayList<>(changeListeners)) {
            listener.run();
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field key = primaryKey(clazz);
        Object value = key.getType() == int.class || key.getType() == Integer.class
                ? Integer.valueOf(String.valueOf(primaryKeyValue))
                : key.getType() == long.class || key.getType() == Long.class
                ? Long.valueOf(String.valueOf(primaryKeyValue)) : primaryKeyValue;
        for (RealmObject object : table(clazz)) {
            if (value.equals(read(object, key.getName()))) {
                throw new IllegalArgumentException("Primary key value already exists: " + value);
            }
        }
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            key.set(object, value);
            object.realm = this;
            table(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " can't be created", e);
        }
    }

    void delete(RealmObject object) {
        checkInTransaction();
        table(object.getClass()).remove(object);
    }

    List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalArgumentException(clazz + " has no @PrimaryKey field");
    }

    static Object read(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }

    private void save() {
        JsonObject json = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            JsonArray rows = new JsonArray();
            for (RealmObject object : table.getValue()) {
                rows.add(GSON.toJsonTree(object));
            }
            json.add(table.getKey().getName(), rows);
        }
        try {
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Realm file can't be written: " + file, e);
        }
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            for (Map.Entry<String, JsonElement> table : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                Class<?> clazz = Class.forName(table.getKey());
                for (JsonElement row : table.getValue().getAsJsonArray()) {
                    RealmObject object = (RealmObject) GSON.fromJson(row, clazz);
                    object.realm = this;
                    table(clazz).add(object);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Realm file can't be read: " + file, e);
        }
    }
}
