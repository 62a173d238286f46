package kd.swc.hsbp.common.constants;

/** Stand-in for the sibling module's constants: the database route of the salary apps. */
public class SWCConstants {

    public static final String SWC_ROUETE = "swc";
}
