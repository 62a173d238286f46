package kd.bos.dataentity.entity;

/** Stand-in for the host platform's record state: whether the record came from the database. */
public class DataEntityState {

    private final boolean fromDatabase;

    public DataEntityState(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }
}
