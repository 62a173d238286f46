/*
 * Checks function definitions on save and rejects changes to functions that formulas already
 * reference. validate runs checkFuncExp on each entity, which checks the name, the define and the
 * body text line by line. The first body line goes to checkFuncHead, which calls checkParam to
 * compare the declared parameters with the entry rows; the hscs check service then inspects the
 * whole body. Entities that pass every check and have a nonzero id go into formulaUsedMap, which
 * checkFuncIsUsed uses to look up their stored uniquecodes and flag any that a formula references.
 */
package kd.swc.hsbs.opplugin.validator.formula.function;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 函数定义保存校验器
 *
 */
public class FuncDefineSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // 用于判断是否引用了函数的数据
            Map<Long, ExtendedDataEntity> formulaUsedMap = new HashMap<>(16);
            // 逐条校验函数体是否正确，记录下使用了函数的数据
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.checkFuncExp(dataEntity, formulaUsedMap);
            }
            // The reference check runs only after every entity has been checked, so a single query
            // covers all collected functions.
            if (formulaUsedMap.size() > 0) {
                this.checkFuncIsUsed(formulaUsedMap);
            }
        }
    }

    // 函数是否被公式引用
    private void checkFuncIsUsed(Map<Long, ExtendedDataEntity> formulaUsedMap) {
        SWCDataServiceHelper funcHelper = new SWCDataServiceHelper("hsbs_funcdefine");
        QFilter filter = new QFilter("id", "in", formulaUsedMap.keySet());
        // Reads the stored records by id, so the uniquecode tested is the one already saved, not
        // one edited in this save.
        DynamicObjectCollection oldFuncData = funcHelper.queryOriginalCollection("id,uniquecode", new QFilter[]{filter});
        if (oldFuncData.size() == 0) {
            return;
        }

        // 提取函数uniquecodes
        List<String> itemUniqueCodeList = oldFuncData.stream()
            .map(obj -> obj.getString("uniquecode"))
            .collect(Collectors.toList());
        // 查询函数被哪些公式引用（只需确定是否被引用过）
        Map<String, Set<String>> itemRelMap = FormulaCacheUtils.checkItemIsUsedForFormula(itemUniqueCodeList, "FC");

        // 存在引用则需要报错
        for (DynamicObject func : oldFuncData) {
            // Only the presence of the key matters here; the formula names in the set are ignored.
            // The error goes to the entity that the same id maps to.
            if (itemRelMap.containsKey(func.getString("uniquecode"))) {
                this.addErrorMessage(formulaUsedMap.get(func.getLong("id")),
                    ResManager.loadKDString("函数已被计算公式引用，无法修改，如需要更新函数，请另外新建函数然后修改计算公式引用新的函数",
                        "FuncDefineSaveValidator_17", "swc-hsbs-opplugin",
                        new Object[0]));
            }
        }
    }

    private void checkFuncExp(ExtendedDataEntity dataEntity, Map<Long, ExtendedDataEntity> formulaUsedMap) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection entryList = data.getDynamicObjectCollection("entryentity");

        // 名称检查
        String name = data.getString("name");
        if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符（[、]）",
                "FuncDefineSaveValidator_8", "swc-hsbs-opplugin",
                new Object[0]));
            return;
        }

        // 函数定义名称检查
        String define = data.getString("define");
        if (!StringCheckUtils.isEnglishChar(define)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("函数定义只能维护英文字符",
                "FuncDefineSaveValidator_11", "swc-hsbs-opplugin",
                new Object[0]));
            return;
        }

        // 函数体非空检查
        String funcExp = data.getString("funcexp");
        if (SWCStringUtils.isEmpty(funcExp)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体不能为空",
                "FuncDefineSaveValidator_0", "swc-hsbs-opplugin",
                new Object[0]));
            return;
        }

        // 每一行内容检查，第一行必须为函数声明，其余行不能有query、drop、delete或public等关键字，须包含return，最后一行需要以}结尾
        String[] expArray = funcExp.split("\n");
        boolean isHasReturn = false;
        for (int i = 0; i < expArray.length; i++) {
            if (SWCStringUtils.isEmpty(expArray[i])) {
                continue;
            }
            if (i == 0) {
                // checkFuncHead adds its own errors but does not stop this loop, so the later
                // lines are still checked and may add another message.
                this.checkFuncHead(dataEntity, expArray[i], entryList);
            } else {
                // This is a plain substring test, so any line that contains query, drop or delete
                // anywhere, even inside a longer identifier, is rejected.
                if (expArray[i].contains("query")
                    || expArray[i].contains("drop")
                    || expArray[i].contains("delete")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体不能维护query、drop和delete等关键字",
                        "FuncDefineSaveValidator_1", "swc-hsbs-opplugin",
                        new Object[0]));
                    return;
                }
                // Only the first line may contain the public declaration; public on any later line
                // is treated as a second function.
                if (expArray[i].contains("public")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体只能存在一个函数",
                        "FuncDefineSaveValidator_15", "swc-hsbs-opplugin",
                        new Object[0]));
                    return;
                }
                if (expArray[i].contains("return")) {
                    isHasReturn = true;
                }
                // 最后一行需要以}结尾
                if (i == expArray.length - 1 && !expArray[i].endsWith("}")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体维护错误，没有以}结尾",
                        "FuncDefineSaveValidator_16", "swc-hsbs-opplugin",
                        new Object[0]));
                    return;
                }
            }
        }
        // A return on the first line is never counted, so a one-line body always fails here.
        if (!isHasReturn) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体内缺少返回值",
                "FuncDefineSaveValidator_14", "swc-hsbs-opplugin",
                new Object[0]));
            return;
        }
        // 函数校验
        String msg = (String) SWCMServiceUtils.invokeSWCService("hscs", "IFuncCheckService", "checkFuncMethod",
            new Object[]{funcExp});
        if (SWCStringUtils.isNotEmpty(msg)) {
            this.addErrorMessage(dataEntity, msg);
            return;
        }

        // 主键非0，则放入使用资料数据中，后续校验是否被引用了
        long id = data.getLong("id");
        // Records with a zero id are left out, so only records with a stored id are checked for
        // formula references.
        if (id != 0) {
            formulaUsedMap.put(id, dataEntity);
        }
    }

    private void checkFuncHead(ExtendedDataEntity dataEntity, String firstLine, DynamicObjectCollection entryList) {
        // 校验name是否正确，但定义的名就可能被中文的名称给顶替了，所以不校验名称
        if (!firstLine.startsWith("public")) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体没有以public开始",
                "FuncDefineSaveValidator_2", "swc-hsbs-opplugin",
                new Object[0]));
            return;
        }
        // Both brackets must appear on the first line; otherwise the else branch reports the
        // missing bracket.
        if (firstLine.indexOf('(') >= 0 && firstLine.indexOf(')') >= 0) {
            // 函数头部再校验，格式为：public 返回值类型 定义名（参数1类型 参数1名…）
            String head = firstLine.substring(6, firstLine.indexOf('(')).trim();
            String[] headArray = head.split(" ");
            // The head must be exactly two tokens separated by single spaces; a double space
            // produces an empty token and fails here.
            if (headArray.length != 2) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体不正确",
                    "FuncDefineSaveValidator_3", "swc-hsbs-opplugin",
                    new Object[0]));
                return;
            }
            // 校验返回值类型
            DynamicObject data = dataEntity.getDataEntity();
            String funcDefine = data.getString("define");
            String funcDataType = data.getString("funcdatatype");
            // The declared return type must exactly equal the header's funcdatatype value.
            if (!SWCStringUtils.equals(funcDataType, headArray[0].trim())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体中返回值类型与单据头中维护的不一致",
                    "FuncDefineSaveValidator_4", "swc-hsbs-opplugin",
                    new Object[0]));
                return;
            }
            // 比较函数定义名，注意本身定义的名就可能被中文的名称给顶替了
            if (!SWCStringUtils.equals(funcDefine.trim(), headArray[1].trim())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体中函数定义名与单据头中维护的不一致",
                    "FuncDefineSaveValidator_5", "swc-hsbs-opplugin",
                    new Object[0]));
                return;
            }
            // Parameters are checked only after both the return type and the name have matched.
            this.checkParam(dataEntity, entryList, firstLine);
        } else {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体第一行缺少括号",
                "FuncDefineSaveValidator_12", "swc-hsbs-opplugin",
                new Object[0]));
        }
    }

    private void checkParam(ExtendedDataEntity dataEntity, DynamicObjectCollection entryList, String firstLine) {
        // Takes the text between the first '(' and the first ')'; "(BigDecimal x, String y)" gives
        // "BigDecimal x, String y".
        String param = firstLine.substring(firstLine.indexOf('(') + 1, firstLine.indexOf(')'));
        // An empty parameter text passes straight through only when there are also no entry rows.
        // Empty text with one row splits into a single empty element, which getParamType rejects
        // as parameter 1.
        if (param.length() == 0 && entryList.size() == 0) {
            return;
        }
        String[] paramArray = param.split(",");
        // For example, two comma-separated parts against three entry rows fail here.
        if (paramArray.length != entryList.size()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("函数体中参数个数与参数列表中的不一致",
                "FuncDefineSaveValidator_6", "swc-hsbs-opplugin",
                new Object[0]));
            return;
        }
        // 比较参数类型
        String paramDataType = null;
        int seq = 0;
        String paramType = null;
        // Entry rows are matched to parameters by position; seq counts from 0 but is reported from
        // 1.
        for (DynamicObject paramData : entryList) {
            paramDataType = paramData.getString("paramdatatype");
            paramType = this.getParamType(paramArray[seq].trim());
            if (paramType == null) {
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT,
                    ResManager.loadKDString("函数体中第%s个参数维护不正确",
                        "FuncDefineSaveValidator_13", "swc-hsbs-opplugin",
                        new Object[0]), seq + 1));
                return;
            }
            if (!SWCStringUtils.equals(paramDataType, paramType)) {
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT,
                    ResManager.loadKDString("函数体中第%s个参数类型与参数列表中的不一致",
                        "FuncDefineSaveValidator_7", "swc-hsbs-opplugin",
                        new Object[0]), seq + 1));
                return;
            }
            seq++;
        }
    }

    /**
     * Returns the type token of one "type name" pair, or null for empty text or any token count
     * other than two. "String y" gives "String", and "y" alone gives null.
     */
    private String getParamType(String param) {
        if (SWCStringUtils.isEmpty(param)) {
            return null;
        }
        String[] array = param.trim().split(" ");
        if (array.length != 2) {
            return null;
        }
        return array[0].trim();
    }
}
