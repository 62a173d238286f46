package kd.swc.hsbs.opplugin;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import runner.CaseRunner;

/** Runs a case (DESIGN.md format, single quotes allowed) as ./run does, and reads its result. */
public abstract class CaseTestBase {

    protected static JsonObject run(String caseJson) throws Exception {
        return CaseRunner.run(JsonParser.parseString(caseJson).getAsJsonObject());
    }

    /** The messages of the result's errors, in order. */
    protected static List<String> errors(JsonObject result) {
        List<String> messages = new ArrayList<>();
        for (JsonElement error : result.getAsJsonArray("errors")) {
            messages.add(error.getAsJsonObject().get("message").getAsString());
        }
        return messages;
    }

    /** The records of the result's errors, in order. */
    protected static List<Integer> errorRecords(JsonObject result) {
        List<Integer> records = new ArrayList<>();
        result.getAsJsonArray("errors").forEach(error -> records.add(error.getAsJsonObject().get("record").getAsInt()));
        return records;
    }

    /** The messages of the result's errors on one record, in order. */
    protected static List<String> errors(JsonObject result, int record) {
        List<String> messages = new ArrayList<>();
        for (JsonElement error : result.getAsJsonArray("errors")) {
            if (error.getAsJsonObject().get("record").getAsInt() == record) {
                messages.add(error.getAsJsonObject().get("message").getAsString());
            }
        }
        return messages;
    }

    /** The stored records of an entity after the run. */
    protected static JsonArray stored(JsonObject result, String entity) {
        JsonObject store = result.getAsJsonObject("store");
        return store.has(entity) ? store.getAsJsonArray(entity) : new JsonArray();
    }

    /** The one stored record of an entity with that id. */
    protected static JsonObject stored(JsonObject result, String entity, long id) {
        for (JsonElement row : stored(result, entity)) {
            if (row.getAsJsonObject().get("id").getAsLong() == id) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }
}
