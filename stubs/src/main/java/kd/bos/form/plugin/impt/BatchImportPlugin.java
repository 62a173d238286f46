package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's import plug-in base: whether the import goes in batches and
 * how big they are. Without forced batches the import is one batch.
 */
public class BatchImportPlugin {

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return Integer.MAX_VALUE;
    }

    /** The sizes of the batches the import of that many rows goes in. */
    public final List<Integer> batchSizes(int rowCount) {
        int size = isForceBatch() ? getBatchImportSize() : Math.max(rowCount, 1);
        List<Integer> sizes = new ArrayList<>();
        for (int start = 0; start < rowCount; start += size) {
            sizes.add(Math.min(size, rowCount - start));
        }
        return sizes;
    }
}
