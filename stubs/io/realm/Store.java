// Stand-in for Realm (not the real library): the in-memory object store behind one JSON file,
// shared by every Realm of the process that names that file. A class's stored rows become Java
// objects the first time the class is needed; objects are upserted and deleted by their "id"
// field; save() writes the whole store back to the file.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

final class Store {

    /** Returned by valueAt when a link on the path is null. */
    static final Object NO_VALUE = new Object();

    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    private final File file;
    private long version;
    /** Rows of classes not turned into objects yet, by simple class name. */
    private final Map<String, JSONArray> raw = new LinkedHashMap<>();
    /** Managed objects of each loaded class, by id, in insertion order. */
    private final Map<Class<?>, Map<Object, RealmObject>> loaded = new LinkedHashMap<>();

    /** The store of the configuration's file, read (and migrated) the first time. */
    static Store open(RealmConfiguration config) {
        File file = config.file();
        synchronized (STORES) {
            Store store = STORES.get(file.getAbsolutePath());
            if (store == null) {
                store = new Store(file, config);
                STORES.put(file.getAbsolutePath(), store);
            }
            return store;
        }
    }

    /** Deletes the file and forgets its store; true when no file is left. */
    static boolean deleteFile(RealmConfiguration config) {
        File file = config.file();
        synchronized (STORES) {
            STORES.remove(file.getAbsolutePath());
            return !file.exists() || file.delete();
        }
    }

    private Store(File file, RealmConfiguration config) {
        this.file = file;
        this.version = config.schemaVersion;
        if (!file.exists()) return;
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            long fileVersion = root.optLong("version", 0);
            JSONObject classes = root.optJSONObject("classes");
            if (classes == null) classes = new JSONObject();
            for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray rows = classes.optJSONArray(name);
                if (rows != null) raw.put(name, rows);
            }
            // A newer file version is adopted here; Realm instead throws IllegalArgumentException
            // when the configured schema version is lower than the file's.
            if (fileVersion > version) {
                version = fileVersion;
            } else if (fileVersion < version && config.migration != null) {
                config.migration.migrate(new DynamicRealm(raw), fileVersion, version);
                save();
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** A snapshot of the managed objects of the class. */
    synchronized List<RealmObject> all(Class<?> type) {
        return new ArrayList<>(objects(type).values());
    }

    /** Makes the object (and all it links to) managed; returns the managed instance. */
    synchronized RealmObject upsert(RealmObject obj) {
        return upsert(obj, new IdentityHashMap<Object, RealmObject>());
    }

    synchronized void upsertAll(Collection<? extends RealmObject> objects) {
        Map<Object, RealmObject> done = new IdentityHashMap<>();
        for (RealmObject obj : objects) upsert(obj, done);
    }

    synchronized void delete(RealmObject obj) {
        // Links and list entries that point at the object keep it in memory until a save drops
        // them through isManaged; Realm clears such links at once.
        if (isManaged(obj)) loaded.get(obj.getClass()).remove(idOf(obj));
        obj.store = null;
    }

    /** Writes the whole store to a temp file, then renames it over the real one. */
    synchronized void save() {
        try {
            JSONObject classes = new JSONObject();
            for (Map.Entry<String, JSONArray> e : raw.entrySet()) classes.put(e.getKey(), e.getValue());
            for (Map.Entry<Class<?>, Map<Object, RealmObject>> e : loaded.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject obj : e.getValue().values()) {
                    JSONObject row = new JSONObject();
                    for (Field f : fields(e.getKey()).values()) row.put(f.getName(), toJson(get(f, obj)));
                    rows.put(row);
                }
                classes.put(e.getKey().getSimpleName(), rows);
            }
            JSONObject root = new JSONObject().put("version", version).put("classes", classes);
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /** The objects of a class by id, built from the stored rows on first use. */
    private Map<Object, RealmObject> objects(Class<?> type) {
        Map<Object, RealmObject> objects = loaded.get(type);
        if (objects != null) return objects;
        objects = new LinkedHashMap<>();
        loaded.put(type, objects);
        JSONArray rows = raw.remove(type.getSimpleName());
        if (rows == null) return objects;
        // Plain fields of every row first, links after, so links in a cycle find their targets.
        Map<RealmObject, JSONObject> made = new IdentityHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            RealmObject obj = newInstance(type);
            for (Field f : fields(type).values()) {
                Object value = toJava(row.opt(f.getName()), f.getType());
                if (value != null && !isLink(f) && !isList(f)) set(f, obj, value);
            }
            obj.store = this;
            objects.put(idOf(obj), obj);
            made.put(obj, row);
        }
        for (Map.Entry<RealmObject, JSONObject> e : made.entrySet()) {
            for (Field f : fields(type).values()) {
                Object value = e.getValue().opt(f.getName());
                if (isLink(f)) set(f, e.getKey(), find(f.getType(), value));
                if (!isList(f)) continue;
                RealmList<RealmObject> list = new RealmList<>();
                JSONArray ids = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
                for (int j = 0; j < ids.length(); j++) {
                    RealmObject target = find(elementType(f), ids.opt(j));
                    if (target != null) list.add(target);
                }
                set(f, e.getKey(), list);
            }
        }
        return objects;
    }

    private RealmObject find(Class<?> type, Object jsonId) {
        Object id = toJava(jsonId, idField(type).getType());
        return id == null ? null : objects(type).get(id);
    }

    private RealmObject upsert(RealmObject obj, Map<Object, RealmObject> done) {
        if (obj == null) return null;
        if (done.containsKey(obj)) return done.get(obj);
        Map<Object, RealmObject> objects = objects(obj.getClass());
        Object id = idOf(obj);
        if (id == null) throw new IllegalArgumentException(obj.getClass().getSimpleName() + " has a null id");
        RealmObject managed = objects.get(id);
        // A new object becomes managed itself, while Realm's copyToRealmOrUpdate returns a
        // separate managed copy and leaves the argument unmanaged.
        if (managed == null) {
            managed = obj;
            objects.put(id, obj);
            obj.store = this;
        }
        done.put(obj, managed);
        for (Field f : fields(obj.getClass()).values()) {
            Object value = get(f, obj);
            if (!isList(f)) {
                set(f, managed, value instanceof RealmObject ? upsert((RealmObject) value, done) : value);
                continue;
            }
            List<RealmObject> items = new ArrayList<>();
            for (Object item : value != null ? (List<?>) value : Collections.emptyList()) {
                RealmObject target = upsert((RealmObject) item, done);
                if (target != null) items.add(target);
            }
            @SuppressWarnings("unchecked")
            RealmList<RealmObject> list = (RealmList<RealmObject>) get(f, managed);
            if (list == null) set(f, managed, list = new RealmList<>());
            list.clear();
            list.addAll(items);
        }
        return managed;
    }

    /** True when the object is the instance this store holds under its id. */
    private boolean isManaged(RealmObject obj) {
        Map<Object, RealmObject> objects = loaded.get(obj.getClass());
        return objects != null && objects.get(idOf(obj)) == obj;
    }

    private Object toJson(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof RealmObject) {
            return isManaged((RealmObject) value) ? idOf((RealmObject) value) : JSONObject.NULL;
        }
        if (!(value instanceof RealmList)) return value;
        JSONArray ids = new JSONArray();
        for (Object item : (RealmList<?>) value) {
            if (item != null && isManaged((RealmObject) item)) ids.put(idOf((RealmObject) item));
        }
        return ids;
    }

    /** A JSON value as the (boxed) field type; null for JSON null, a missing key or a link. */
    private static Object toJava(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) return null;
        if (type == String.class) return value.toString();
        if (type == Date.class) return value instanceof Number ? new Date(((Number) value).longValue()) : null;
        if (type == boolean.class || type == Boolean.class) return value instanceof Boolean ? value : null;
        if (!(value instanceof Number)) return null;
        Number n = (Number) value;
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        return null;
    }

    /** The value at a dotted field path, or NO_VALUE when a link on the way is null. */
    static Object valueAt(Object obj, String path) {
        for (String part : path.split("\\.")) {
            if (obj == null) return NO_VALUE;
            Field f = fields(obj.getClass()).get(part);
            if (f == null) {
                throw new IllegalArgumentException("No field '" + part + "' in " + obj.getClass().getSimpleName());
            }
            obj = get(f, obj);
        }
        return obj;
    }

    /** Persisted fields by name: non-static, non-transient, declared below RealmObject. */
    static Map<String, Field> fields(Class<?> type) {
        Map<String, Field> fields = FIELDS.get(type);
        if (fields != null) return fields;
        fields = new LinkedHashMap<>();
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Annotations are not read, so fields marked @Ignore are stored too, unlike in
                // Realm.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || fields.containsKey(f.getName())) continue;
                f.setAccessible(true);
                fields.put(f.getName(), f);
            }
        }
        FIELDS.put(type, fields);
        return fields;
    }

    private static Field idField(Class<?> type) {
        // The key is the field named id, where Realm uses the field annotated @PrimaryKey.
        Field f = fields(type).get("id");
        if (f == null) throw new IllegalStateException(type.getSimpleName() + " has no field named id");
        return f;
    }

    private static Object idOf(RealmObject obj) { return get(idField(obj.getClass()), obj); }

    private static boolean isLink(Field f) { return RealmObject.class.isAssignableFrom(f.getType()); }

    private static boolean isList(Field f) { return RealmList.class.isAssignableFrom(f.getType()); }

    /** The element class X of a RealmList<X> field. */
    private static Class<?> elementType(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    private static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
