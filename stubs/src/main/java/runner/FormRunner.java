package runner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The form's part of the "form" kind: builds the form plug-in, view and model, creates the named
 * form-side class on them, and calls setVisible, parametersMandatory, checkButtonEnable and, when
 * that lets the operation go on, batchGenerateCalPeriod with the case's "info".
 */
final class FormRunner {

    private FormRunner() {
    }

    static void run(JsonObject caseJson, OperateOption option, JsonObject out) throws ReflectiveOperationException {
        FormView view = new FormView();
        AbstractFormPlugin formPlugin = new AbstractFormPlugin() {
        };
        formPlugin.initialize(view);
        DynamicObject record = CaseRunner.record(CaseRunner.text(caseJson, "entity"), caseJson.getAsJsonObject("model"));
        AbstractFormDataModel model = new AbstractFormDataModel(record);
        Class<?> type = Class.forName(CaseRunner.text(caseJson, "plugin"));
        Object impl = type.getConstructor(AbstractFormPlugin.class, IDataModel.class).newInstance(formPlugin, model);
        JsonObject results = new JsonObject();
        try {
            call(impl, "setVisible", model);
            results.add("parametersMandatory", CaseRunner.toJson(call(impl, "parametersMandatory")));
            Map<String, Object> map = new LinkedHashMap<>();
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(option));
            boolean enabled = (Boolean) call(impl, "checkButtonEnable", args, map);
            results.addProperty("checkButtonEnable", enabled);
            results.add("checkButtonEnableMap", CaseRunner.toJson(map));
            results.addProperty("cancel", args.isCancel());
            if (enabled && !args.isCancel()) {
                Object info = method(type, "batchGenerateCalPeriod").getParameterTypes()[0].newInstance();
                JsonObject values = caseJson.has("info") ? caseJson.getAsJsonObject("info") : new JsonObject();
                for (Map.Entry<String, JsonElement> value : values.entrySet()) {
                    Method setter = method(info.getClass(), "set" + Character.toUpperCase(value.getKey().charAt(0))
                            + value.getKey().substring(1));
                    Class<?> valueType = setter.getParameterTypes()[0];
                    setter.invoke(info, valueType == int.class ? value.getValue().getAsInt()
                            : valueType == String.class ? value.getValue().getAsString()
                            : CaseRunner.value(value.getKey(), value.getValue()));
                }
                List<Integer> rows = new ArrayList<>();
                for (int row : (int[]) call(impl, "batchGenerateCalPeriod", info)) {
                    rows.add(row);
                }
                results.add("batchGenerateCalPeriod", CaseRunner.toJson(rows));
                out.add("firstPeriod", CaseRunner.toJson(call(info, "getFirstPeriod")));
                out.add("lastPeriod", CaseRunner.toJson(call(info, "getLastPeriod")));
            }
        } catch (InvocationTargetException e) {
            out.addProperty("success", false);
            out.addProperty("message", String.valueOf(e.getCause()));
        }
        out.add("results", results);
        out.add("visible", CaseRunner.toJson(view.getVisible()));
        out.add("mustInput", CaseRunner.toJson(view.getMustInput()));
        out.add("model", CaseRunner.toJson(record));
    }

    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        return method(target.getClass(), name).invoke(target, args);
    }

    private static Method method(Class<?> type, String name) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
