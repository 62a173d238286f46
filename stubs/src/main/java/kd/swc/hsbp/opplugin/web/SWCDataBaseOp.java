package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/** Stand-in for the sibling module's base of salary base-data operation plug-ins; adds nothing to the host's. */
public class SWCDataBaseOp extends AbstractOperationServicePlugIn {
}
