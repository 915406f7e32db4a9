package logfilter;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Arrays;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Class for {@code -javaagent:/path/to/logfilter.jar} mechanism. The 
 * {@link #premain(String, Instrumentation)} method registers a transformer
 * for the classes loaded in the current java VM. It transforms the byte code
 * such that any call to a Logger method named after a {@link LogLevel}
 * (e.g. {@code Logger#fine(...)}) is filtered out whenever that log level is
 * lower than the specified one (default: warning).
 * 
 */
public class LogPreloader implements ClassFileTransformer {

    /* Log messages with a log level lower than this will be filtered. */
    private final LogLevel removeUpTo;

    public static void premain(String levelName, Instrumentation instrumentation) {
	LogLevel level;
	try {
	    // With no agent options, levelName is null. valueOf is case-sensitive, so "WARNING" is
	    // rejected.
	    level = levelName == null ? LogLevel.warning : LogLevel.valueOf(levelName.trim());
	} catch (IllegalArgumentException e) {
	    // The message lists the accepted names so a bad agent option is easy to correct.
	    throw new IllegalArgumentException("Option passed to LogPreloader class transformer "
				   + "must be one of " + Arrays.toString(LogLevel.values())
				   + " (got '" + levelName + "')");
	}
	instrumentation.addTransformer(new LogPreloader(level));
    }

    private LogPreloader(LogLevel removeUpTo) {
	this.removeUpTo = removeUpTo;
    }

    /** 
     * Transform byte code of all non-system classes in the current Java VM.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className,
			    Class classBeingRedefined, ProtectionDomain domain,
			    byte[] classfileBuffer)
	    throws IllegalClassFormatException {

	if (isSystemClass(className)) {
	    // Returning null tells the instrumentation API to keep the class bytes unchanged.
	    return null;
	}
	
	ClassReader reader = new ClassReader(classfileBuffer);
	// Flag 0 makes ASM compute neither maxs nor frames, so the original visitMaxs values are
	// written.
	ClassWriter writer = new ClassWriter(0);
	RemoveLoggingClassAdapter filter = new RemoveLoggingClassAdapter(writer, removeUpTo);
	reader.accept(filter, 0);
	return writer.toByteArray();
    }

    /* Classes of the Java runtime are left unchanged. */
    private boolean isSystemClass(String className) {
	// Class names arrive in internal form with slashes: "java/lang/String" is skipped,
	// "com/example/Foo" is rewritten.
	return className.startsWith("java/")
	    || className.startsWith("javax/")
	    || className.startsWith("jdk/")
	    || className.startsWith("sun/");
    }
}
