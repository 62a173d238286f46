package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

/** Stand-in for the sibling module's versioned base data helper. */
public class BaseDataHisHelper {

    /** Narrows the filter, in place, to the current versions (iscurrentversion "1"). */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "1"));
    }
}
