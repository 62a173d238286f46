package remote.hspp;

import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Small replacement of the salary slip app's (hspp) service: clears the stored salary-slip query
 * data (hspp_salaryslipquery records). Records being read ({locked: true}) cannot be cleared: then
 * nothing is cleared and the answer is "fail".
 */
public class HSPPService {

    public String clearSalaryByFieldParam() {
        if (!Store.query("hspp_salaryslipquery", new QFilter("locked", "=", Boolean.TRUE)).isEmpty()) {
            return "fail";
        }
        Store.delete("hspp_salaryslipquery");
        return "success";
    }
}
