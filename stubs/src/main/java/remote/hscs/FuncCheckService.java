package remote.hscs;

import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Small replacement of the calc-setting app's (hscs) function check service: compiles the text of
 * a custom function as a method of a class, with the JDK's compiler, and gives the compiler's
 * errors, or null when it compiles.
 */
public class FuncCheckService {

    public String checkFuncMethod(String funcExp) {
        String source = "import java.math.*;\nimport java.util.*;\npublic class CustomFunction {\n" + funcExp + "\n}\n";
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///CustomFunction.java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        StringWriter errors = new StringWriter();
        String outputDir = System.getProperty("java.io.tmpdir");
        boolean compiled = compiler.getTask(errors, null, null, Arrays.asList("-d", outputDir, "-proc:none"), null,
                Collections.singletonList(file)).call();
        return compiled ? null : errors.toString().trim();
    }
}
