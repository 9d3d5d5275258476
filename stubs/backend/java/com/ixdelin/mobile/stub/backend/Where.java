// Stand-in for the app's REST backend, for runs and tests here: the query language of its list
// endpoints (where JSON and order), applied to the stand-in's JSON records.
package com.ixdelin.mobile.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Matches records against a where clause: field equality (an array field matches when it holds the
 * value), {"$regex": p, "$options": "i"} (options are flags of "imxsu", another character is a bad
 * request; 'i' ignores case),
 * {"$exists": bool}, and {"$or": [...]} / {"$and": [...]} of clauses. Builds the comparator of an
 * order list such as "-status,viewerCount" ('-' for descending).
 */
final class Where {
    private Where() {
    }

    static boolean matches(JsonObject record, JsonObject where) {
        if (where == null) {
            return true;
        }
        for (Map.Entry<String, JsonElement> e : where.entrySet()) {
            String key = e.getKey();
            JsonElement cond = e.getValue();
            if (key.equals("$or") || key.equals("$and")) {
                boolean any = false;
                boolean all = true;
                for (JsonElement sub : cond.getAsJsonArray()) {
                    boolean m = matches(record, sub.getAsJsonObject());
                    any |= m;
                    all &= m;
                }
                if (key.equals("$or") ? !any : !all) {
                    return false;
                }
            } else if (!matchesField(record.get(key), cond)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesField(JsonElement value, JsonElement cond) {
        boolean present = value != null && !value.isJsonNull();
        if (cond.isJsonObject()) {
            JsonObject ops = cond.getAsJsonObject();
            if (ops.has("$exists") && ops.get("$exists").getAsBoolean() != present) {
                return false;
            }
            if (ops.has("$regex")) {
                String options = ops.has("$options") ? ops.get("$options").getAsString() : "";
                if (!options.matches("[imxsu]*")) {
                    throw new IllegalArgumentException("invalid flag in regex options: " + options);
                }
                Pattern p = Pattern.compile(ops.get("$regex").getAsString(),
                        options.contains("i") ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
                if (!present || !value.isJsonPrimitive() || !p.matcher(value.getAsString()).find()) {
                    return false;
                }
            }
            return true;
        }
        if (!present) {
            return cond.isJsonNull();
        }
        if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                if (same(item, cond)) {
                    return true;
                }
            }
            return false;
        }
        return same(value, cond);
    }

    private static boolean same(JsonElement a, JsonElement b) {
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            JsonPrimitive x = a.getAsJsonPrimitive();
            JsonPrimitive y = b.getAsJsonPrimitive();
            if (x.isNumber() && y.isNumber()) {
                return x.getAsDouble() == y.getAsDouble();
            }
        }
        return a.equals(b);
    }

    /** The comparator of an order list; null or empty keeps the stored order. */
    static Comparator<JsonObject> order(String order) {
        Comparator<JsonObject> result = (a, b) -> 0;
        if (order == null) {
            return result;
        }
        for (String part : order.split(",")) {
            final String key = part.trim().replaceFirst("^[-+]", "");
            if (key.isEmpty()) {
                continue;
            }
            Comparator<JsonObject> byKey = (a, b) -> compare(a.get(key), b.get(key));
            result = result.thenComparing(part.trim().startsWith("-") ? byKey.reversed() : byKey);
        }
        return result;
    }

    /** Missing before false before true before numbers before strings; like kinds by value. */
    private static int compare(JsonElement a, JsonElement b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        switch (ra) {
            case 1:
                return Boolean.compare(a.getAsBoolean(), b.getAsBoolean());
            case 2:
                return Double.compare(a.getAsDouble(), b.getAsDouble());
            case 3:
                return a.getAsString().compareTo(b.getAsString());
            default:
                return 0;
        }
    }

    private static int rank(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return 0;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? 1 : p.isNumber() ? 2 : 3;
    }

    static JsonArray array(Iterable<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) {
            a.add(o);
        }
        return a;
    }
}
