package logfilter;

import static org.junit.Assert.*;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LogPreloaderTest {

    /* The transformer that premain registers for this option */
    private static ClassFileTransformer transformer(String option) {
	final List<ClassFileTransformer> added = new ArrayList<ClassFileTransformer>();
	// The proxy treats every call as addTransformer and keeps its first argument; the first one
	// captured is returned.
	LogPreloader.premain(option, (Instrumentation) Proxy.newProxyInstance(
		Instrumentation.class.getClassLoader(), new Class[] { Instrumentation.class },
		(proxy, method, args) -> added.add((ClassFileTransformer) args[0])));
	return added.get(0);
    }

    /* The class as rewritten under this option, in a class loader of its own */
    private static Class<?> rewritten(String option, final Class<?> type) throws Exception {
	String file = type.getName().replace('.', '/');
	byte[] original = Files.readAllBytes(Paths.get(type.getResource("/" + file + ".class").toURI()));
	final byte[] bytes = transformer(option).transform(null, file, null, null, original);
	// The test loader already holds a class of this name, so the rewritten bytes need a loader of
	// their own.
	return new ClassLoader() {
	    Class<?> define() {
		return defineClass(type.getName(), bytes, 0, bytes.length);
	    }
	}.define();
    }

    /* Runs Example as rewritten under this option; returns the messages it logged */
    private static List<String> run(String option) throws Exception {
	Class<?> example = rewritten(option, Example.class);
	final List<String> messages = new ArrayList<String>();
	Logger logger = Logger.getLogger("example");
	Handler handler = new Handler() {
	    public void publish(LogRecord record) {
		messages.add(record.getMessage());
	    }
	    public void flush() {}
	    public void close() {}
	};
	// Level ALL and no parent handlers let only the rewriting decide which messages reach the
	// list, and keep them off the console.
	logger.setLevel(Level.ALL);
	logger.setUseParentHandlers(false);
	logger.addHandler(handler);
	try {
	    Method main = example.getMethod("main", String[].class);
	    // Example is not public, and its copy sits in another runtime package, so invoking main
	    // would otherwise be refused.
	    main.setAccessible(true);
	    main.invoke(null, (Object) new String[] { "local" });
	} finally {
	    logger.removeHandler(handler);
	}
	return messages;
    }

    @Test
    public void removesLogCallsBelowTheLevel() throws Exception {
	// The local Logger's fine call survives even though fine is below info; only the static and
	// instance calls below info are gone.
	assertEquals(Arrays.asList("info", "warning", "severe", "created example", "local"), run("info"));
    }

    @Test
    public void optionRules() throws Exception {
	// no option means warning
	assertEquals(Arrays.asList("warning", "severe", "local"), run(null));
	try {
	    transformer("loud");
	    fail();
	} catch (IllegalArgumentException e) {
	    assertTrue(e.getMessage(), e.getMessage().contains(Arrays.toString(LogLevel.values())));
	}
    }

    /* An annotation type whose default value the rewriting must keep */
    @interface Tagged {
	String value() default "kept";
    }

    @Test
    public void keepsAnnotationDefaults() throws Exception {
	assertEquals("kept", rewritten("info", Tagged.class).getMethod("value").getDefaultValue());
    }

    @Test
    public void leavesRuntimeClassesUnchanged() throws Exception {
	ClassFileTransformer transformer = transformer("info");
	// Returning null means no change, and the empty arrays show these names are skipped without
	// reading their bytes.
	assertNull(transformer.transform(null, "java/lang/String", null, null, new byte[0]));
	assertNull(transformer.transform(null, "jdk/internal/misc/Unsafe", null, null, new byte[0]));
    }
}
