/*
 * Import of statistics tags always runs in batches of 2000 rows each.
 */
package kd.swc.hsbs.opplugin.web.basedata.statisticstag;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * hsbs_statisticstag 代算记薪核算任务标签导入扩展
 *
 */
public class StatisticsTagImportBatchPlugin extends BatchImportPlugin {

	/**强制开启分批导入
	 */
	@Override
	protected boolean isForceBatch() {
		return true;
	}
	
	/**分批导入时每批的大小
	 */
	@Override
	protected int getBatchImportSize() {
		return 2000;
	}
}
