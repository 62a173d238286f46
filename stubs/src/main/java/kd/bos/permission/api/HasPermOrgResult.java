package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's permitted orgs of a user: here every org. */
public class HasPermOrgResult {

    public boolean hasAllOrgPerm() {
        return true;
    }

    /** The orgs named one by one: none, since all are permitted. */
    public List<Long> getHasPermOrgs() {
        return new ArrayList<>();
    }
}
