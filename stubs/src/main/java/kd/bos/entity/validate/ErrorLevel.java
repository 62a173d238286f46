package kd.bos.entity.validate;

/** Stand-in for the host platform's validation message levels; either one drops the record. */
public enum ErrorLevel {
    Error,
    FatalError
}
