package runner;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.Store;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.operation.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The start, playing the host's part and no more: reads a case file (see DESIGN.md), sets up the
 * stand-in store, runs the job and prints one JSON object with what came of it.
 */
public class CaseRunner {

    private static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

    public static void main(String[] args) throws IOException, ReflectiveOperationException, SQLException {
        JsonObject caseJson;
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            caseJson = JsonParser.parseReader(reader).getAsJsonObject();
        }
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create()
                .toJson(run(caseJson)));
    }

    /** Runs one case and gives the result object of DESIGN.md. */
    public static JsonObject run(JsonObject caseJson) throws ReflectiveOperationException, SQLException {
        Store.reset(maxId(caseJson));
        JsonObject stored = caseJson.has("store") ? caseJson.getAsJsonObject("store") : new JsonObject();
        for (Map.Entry<String, JsonElement> table : stored.entrySet()) {
            Store.save(table.getKey(), records(table.getKey(), table.getValue().getAsJsonArray()));
        }
        if (caseJson.has("sql")) {
            try (Statement statement = DB.connection().createStatement()) {
                for (JsonElement sql : caseJson.getAsJsonArray("sql")) {
                    statement.execute(sql.getAsString());
                }
            }
        }
        SWCAppCache.regions().clear();
        if (caseJson.has("cache")) {
            for (Map.Entry<String, JsonElement> region : caseJson.getAsJsonObject("cache").entrySet()) {
                region.getValue().getAsJsonObject().entrySet().forEach(
                        item -> SWCAppCache.get(region.getKey()).put(item.getKey(), value(item.getKey(), item.getValue())));
            }
        }
        OperateOption option = OperateOption.create();
        if (caseJson.has("option")) {
            caseJson.getAsJsonObject("option").entrySet()
                    .forEach(variable -> option.setVariableValue(variable.getKey(), variable.getValue().getAsString()));
        }
        DynamicObject[] records = caseJson.has("records")
                ? records(text(caseJson, "entity"), caseJson.getAsJsonArray("records")) : new DynamicObject[0];

        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("message", "");
        out.add("errors", new JsonArray());
        String kind = caseJson.has("kind") ? text(caseJson, "kind") : "operation";
        switch (kind) {
            case "operation":
                operate(caseJson, text(caseJson, "operation"), records, 0, option, out);
                break;
            case "import":
                importRecords(caseJson, records, option, out);
                break;
            case "task":
                runTask(caseJson, out);
                break;
            case "form":
                FormRunner.run(caseJson, option, out);
                break;
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
        out.add("records", toJson(Arrays.asList(records)));
        JsonObject store = new JsonObject();
        Store.tables().forEach((name, rows) -> store.add(name, toJson(rows)));
        out.add("store", store);
        out.add("tables", tables());
        out.add("cache", toJson(SWCAppCache.regions()));
        return out;
    }

    /** Runs the operation on the records through the case's plug-ins; errors count records from offset. */
    private static void operate(JsonObject caseJson, String operationKey, DynamicObject[] records, int offset,
            OperateOption option, JsonObject out) throws ReflectiveOperationException {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        if (caseJson.has("plugins")) {
            for (JsonElement name : caseJson.getAsJsonArray("plugins")) {
                plugIns.add((AbstractOperationServicePlugIn) Class.forName(name.getAsString()).newInstance());
            }
        }
        // Only the plug-ins the case lists run, in the listed order, each built by its no-argument
        // constructor.
        OperationResult result = new OperationServiceImpl(plugIns).localInvokeOperation(operationKey, records, option);
        if (!result.isSuccess()) {
            out.addProperty("success", false);
        }
        if (!result.getMessage().isEmpty()) {
            String before = out.get("message").getAsString();
            out.addProperty("message", before.isEmpty() ? result.getMessage() : before + "\n" + result.getMessage());
        }
        for (AbstractValidator.Message message : result.getValidateErrors()) {
            JsonObject error = new JsonObject();
            error.addProperty("record", offset + message.dataEntity.getIndex());
            error.addProperty("level", message.level.name());
            error.addProperty("message", message.text);
            out.getAsJsonArray("errors").add(error);
        }
    }

    /** Saves the records in the batches the import plug-in asks for. */
    private static void importRecords(JsonObject caseJson, DynamicObject[] records, OperateOption option, JsonObject out)
            throws ReflectiveOperationException {
        BatchImportPlugin importPlugIn = (BatchImportPlugin) Class.forName(text(caseJson, "plugin")).newInstance();
        JsonArray batches = new JsonArray();
        int offset = 0;
        for (int size : importPlugIn.batchSizes(records.length)) {
            // Each batch runs as a plain save operation. The batch's offset is added to each
            // error's record index, so errors count records across the whole import rather than
            // within one batch.
            operate(caseJson, "save", Arrays.copyOfRange(records, offset, offset + size), offset, option, out);
            batches.add(size);
            offset += size;
        }
        out.add("batches", batches);
    }

    /** Runs the scheduled task as the schedule service would. */
    private static void runTask(JsonObject caseJson, JsonObject out) throws ReflectiveOperationException {
        AbstractTask task = (AbstractTask) Class.forName(text(caseJson, "task")).newInstance();
        task.setTaskId(text(caseJson, "taskId"));
        try {
            // The task gets an empty parameter map and the current request context. A
            // RuntimeException it throws is reported as a failed run with its message instead of
            // being thrown on.
            task.execute(RequestContext.get(), new LinkedHashMap<>());
        } catch (RuntimeException e) {
            out.addProperty("success", false);
            out.addProperty("message", String.valueOf(e.getMessage()));
        }
    }

    /** Every table of the stand-in database with its rows. */
    private static JsonObject tables() throws SQLException {
        JsonObject tables = new JsonObject();
        try (Statement statement = DB.connection().createStatement();
                ResultSet names = statement.executeQuery(
                        "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME")) {
            while (names.next()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                try (Statement query = DB.connection().createStatement();
                        ResultSet resultSet = query.executeQuery("SELECT * FROM " + names.getString(1))) {
                    while (resultSet.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int column = 1; column <= resultSet.getMetaData().getColumnCount(); column++) {
                            row.put(resultSet.getMetaData().getColumnLabel(column), resultSet.getObject(column));
                        }
                        rows.add(row);
                    }
                }
                tables.add(names.getString(1), toJson(rows));
            }
        }
        return tables;
    }

    static String text(JsonObject json, String member) {
        return json.has(member) && !json.get(member).isJsonNull() ? json.get(member).getAsString() : null;
    }

    private static DynamicObject[] records(String entity, JsonArray rows) {
        DynamicObject[] records = new DynamicObject[rows.size()];
        for (int i = 0; i < records.length; i++) {
            records[i] = record(entity, rows.get(i).getAsJsonObject());
        }
        return records;
    }

    static DynamicObject record(String entity, JsonObject json) {
        DynamicObject record = new DynamicObject(entity);
        json.entrySet().forEach(field -> record.set(field.getKey(), value(field.getKey(), field.getValue())));
        return record;
    }

    /** Objects are references, arrays of objects (or empty ones) entries (multi-select references when their rows hold fbasedataid), day texts dates, whole numbers Integer (or Long past its range). */
    static Object value(String field, JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            return record(field, json.getAsJsonObject());
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.size() == 0 || array.get(0).isJsonObject()) {
                boolean references = array.size() > 0 && array.get(0).getAsJsonObject().has("fbasedataid");
                DynamicObjectCollection rows = references ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
                array.forEach(row -> rows.add(record(field, row.getAsJsonObject())));
                return rows;
            }
            List<Object> values = new ArrayList<>();
            array.forEach(item -> values.add(value(field, item)));
            return values;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            if (number.scale() > 0) {
                return number;
            }
            long whole = number.longValueExact();
            // For example, 5 becomes Integer and 3000000000 becomes Long because it is past the
            // int range. 1.50 stays BigDecimal because its scale is 2.
            return whole == (int) whole ? (Object) (int) whole : (Object) whole;
        }
        String text = primitive.getAsString();
        String pattern = DAY.matcher(text).matches() ? "yyyy-MM-dd" : TIME.matcher(text).matches() ? "yyyy-MM-dd HH:mm:ss" : null;
        if (pattern != null) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                return text;
            }
        }
        return text;
    }

    static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof DynamicObject) {
            return toJson(((DynamicObject) value).fields());
        }
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            ((Map<?, ?>) value).forEach((key, item) -> object.add(String.valueOf(key), toJson(item)));
            return object;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            JsonArray array = new JsonArray();
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            items.forEach(item -> array.add(toJson(item)));
            return array;
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            // Dates at midnight print as day text, so a day given as yyyy-MM-dd in the case comes
            // back in the same form.
            return new JsonPrimitive(time.endsWith(" 00:00:00") ? time.substring(0, 10) : time);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }

    /** The largest id any record of the case carries, entries and references included. */
    private static long maxId(JsonElement json) {
        long max = 0;
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : json.getAsJsonObject().entrySet()) {
                JsonElement value = member.getValue();
                if ("id".equalsIgnoreCase(member.getKey()) && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    max = Math.max(max, value.getAsLong());
                }
                max = Math.max(max, maxId(value));
            }
        } else if (json.isJsonArray()) {
            for (JsonElement item : json.getAsJsonArray()) {
                max = Math.max(max, maxId(item));
            }
        }
        return max;
    }
}
