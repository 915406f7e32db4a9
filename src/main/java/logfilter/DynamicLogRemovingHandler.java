package logfilter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 
 * If any log message that is lower than {@link #removeUpTo} is found, that
 * instruction is just not passed on.
 * 
 * 
 */

class DynamicLogRemovingHandler implements InvocationHandler {

    /* Methods before this log level are removed */
    private final LogLevel removeUpTo;

    private boolean isStoring = false;
    private List<Pair<Method, Object[]>> savedInstructions;
    private final MethodVisitor codeVisitor;

    public DynamicLogRemovingHandler(MethodVisitor codeVisitor,
	    LogLevel removeUpTo) {
	this.removeUpTo = removeUpTo;
	this.codeVisitor = codeVisitor;
    }

    /*
     * This invocation handler gets any instruction that will be added to the
     * class. Whenever an instruction to store the Logger object is found, store
     * all instructions, until some logging will happen, and remove that whole
     * logging statement, in case the log level is lower than {@link
     * #removeUpTo}.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
	    throws Throwable {

	// ASM passes visitFieldInsn as (opcode, owner, name, desc), so args[3] is the field's type
	// descriptor.
	if (method.getName().equals("visitFieldInsn")) {
	    // Store the Logger object field access; it begins a new statement,
	    // so pass on what was stored before it
	    if ("Ljava/util/logging/Logger;".equals(args[3])) {
		// A Logger access while already storing starts a new statement, so the earlier stored
		// instructions are passed on unchanged.
		replaySavedInstructions();
		clearSavedInstructions();
		isStoring = true;
	    }
	} else if (method.getName().equals("visitMethodInsn")) {
	    // An actual method call is found, whether we already stored a
	    // Logger or not.
	    Object owner = args[1];
	    String name = (String) args[2];
	    if ("java/util/logging/Logger".equals(owner)) {
		// isLogMethod must run before valueOf, or a call such as log or isLoggable would throw
		// IllegalArgumentException. Declaration order decides the result: with removeUpTo =
		// warning, fine is dropped and severe is kept.
		if (isStoring && isLogMethod(name) && LogLevel.valueOf(name).compareTo(this.removeUpTo) < 0) {
		    // Remove that particular log message; a GETFIELD that began
		    // it leaves the object it read the Logger from: pop it
		    if (savedInstructions.get(0).getItem2()[0].equals(Opcodes.GETFIELD)) {
			// GETSTATIC left nothing on the stack, so only the GETFIELD case needs a POP.
			codeVisitor.visitInsn(Opcodes.POP);
		    }
		    isStoring = false;
		    clearSavedInstructions();
		    // The log call itself is not forwarded either.
		    return null;
		} else {
		    isStoring = false;
		    replaySavedInstructions();
		    clearSavedInstructions();
		}
	    }
	} else if (method.getName().equals("visitMaxs")) {
	    // As soon as this method is called, we reached the end of the method
	    // which we're currently inspecting. So stop saving instructions and
	    // replay all the saved instructions to the code visitor, if there's
	    // still anything left.
	    isStoring = false;
	    replaySavedInstructions();
	    clearSavedInstructions();
	}

	// Calls on other owners, such as building the message string, stay stored until a Logger call
	// decides their fate.
	if (isStoring) {
	    store(new Pair<Method, Object[]>(method, args));
	} else {
	    // The visitor's return value is handed back, for example an AnnotationVisitor.
	    return method.invoke(codeVisitor, args);
	}

	return null;
    }

    /**
     * The match is exact and case-sensitive, so only the enum's lowercase names count.
     */
    private boolean isLogMethod(String name) {
	for (LogLevel level : LogLevel.values()) {
	    if (level.toString().equals(name)) {
		return true;
	    }
	}

	return false;
    }

    private void replaySavedInstructions() throws IllegalAccessException,
	    InvocationTargetException {
	// The list is created lazily by store, so it is null until something was stored.
	if (savedInstructions == null) {
	    return; // nothing to replay
	}

	for (Pair<Method, Object[]> pair : savedInstructions) {
	    pair.getItem1().invoke(codeVisitor, pair.getItem2());
	}
    }

    private void clearSavedInstructions() {
	if (savedInstructions != null) {
	    savedInstructions.clear();
	}
    }

    private void store(Pair<Method, Object[]> pair) {
	if (savedInstructions == null) {
	    savedInstructions = new ArrayList<Pair<Method, Object[]>>();
	}
	savedInstructions.add(pair);
    }
}
