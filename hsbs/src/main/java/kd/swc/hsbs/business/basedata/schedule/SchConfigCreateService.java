/*
 * Creates, for each source record that no hsbs_schconfig row references yet, a sch_job, a
 * sch_schedule pointing at that job, and an audited, enabled schedule configuration pointing at
 * the schedule and the source. The source entity and link field come from the
 * CalTaskTplSchConfigImpl passed in, and one shared instance is reached through getInstance.
 * Because each record needs the id of the one before it, the three saves run in that order for
 * every source.
 */
package kd.swc.hsbs.business.basedata.schedule;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbs.business.basedata.schedule.impl.CalTaskTplSchConfigImpl;

/**
 * 调度配置生成服务：为尚无调度配置的来源数据生成调度作业、调度计划和已审核可用的调度配置
 */
public class SchConfigCreateService {

    private static final String SCH_CONFIG = "hsbs_schconfig";

    private static final String SCH_JOB = "sch_job";

    private static final String SCH_SCHEDULE = "sch_schedule";

    private static final SchConfigCreateService INSTANCE = new SchConfigCreateService();

    private SchConfigCreateService() {
    }

    public static SchConfigCreateService getInstance() {
        return INSTANCE;
    }

    /**
     * 生成调度配置
     *
     * @param schConfigImpl 来源数据的调度配置实现
     */
    public void doCreate(CalTaskTplSchConfigImpl schConfigImpl) {
        String sourceField = schConfigImpl.getSourceField();
        SWCDataServiceHelper configHelper = new SWCDataServiceHelper(SCH_CONFIG);
        // 已有调度配置的来源数据不再生成
        Set<Long> configuredIds = Arrays.stream(configHelper.query(sourceField, new QFilter[0]))
                .map(config -> config.getLong(sourceField + ".id")).collect(Collectors.toSet());
        // Sources are picked by excluding ids already linked from any configuration, so a second
        // run only handles sources added since; the empty filter array above reads every
        // configuration.
        DynamicObject[] sources = new SWCDataServiceHelper(schConfigImpl.getSourceEntity()).query("id,number,name",
                new QFilter[] {new QFilter("id", "not in", configuredIds)});
        SWCDataServiceHelper jobHelper = new SWCDataServiceHelper(SCH_JOB);
        SWCDataServiceHelper scheduleHelper = new SWCDataServiceHelper(SCH_SCHEDULE);
        for (DynamicObject source : sources) {
            DynamicObject job = jobHelper.generateEmptyDynamicObject();
            // Ids are drawn from DB.genLongIds before saving and set as strings, so the schedule
            // can point at the job and the configuration at the schedule without reloading.
            job.set("id", String.valueOf(DB.genLongIds(SCH_JOB, 1)[0]));
            job.set("number", source.getString("number"));
            job.set("name", source.getString("name"));
            job.set("enable", "1");
            jobHelper.save(new DynamicObject[] {job});

            DynamicObject schedule = scheduleHelper.generateEmptyDynamicObject();
            schedule.set("id", String.valueOf(DB.genLongIds(SCH_SCHEDULE, 1)[0]));
            schedule.set("job", job.getString("id"));
            schedule.set("status", "1");
            scheduleHelper.save(new DynamicObject[] {schedule});

            DynamicObject config = configHelper.generateEmptyDynamicObject();
            config.set("number", source.getString("number"));
            config.set("name", source.getString("name"));
            config.set(sourceField, source.getLong("id"));
            config.set("schedule", schedule.getString("id"));
            config.set("status", "C");
            config.set("enable", "1");
            configHelper.save(new DynamicObject[] {config});
        }
    }
}
