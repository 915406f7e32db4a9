package logfilter;

import java.lang.reflect.Proxy;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Main class that visits classes for transformation.
 * 
 */
class RemoveLoggingClassAdapter extends ClassAdapter implements Opcodes {

    private final LogLevel removeUpTo;

    public RemoveLoggingClassAdapter(ClassVisitor cv, LogLevel removeUpTo) {
	super(cv);
	this.removeUpTo = removeUpTo;
    }

    /* Wraps the method visitor in a proxy that drops log calls below removeUpTo. */
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
				     String signature, String[] exceptions) {
	// A null visitor means the method is dropped downstream.
	MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
	
	/* Note: this might be slow due to reflection! */
	MethodVisitor logRemovingVisitor = (MethodVisitor) Proxy.newProxyInstance(
		Thread.currentThread().getContextClassLoader(),
		new Class[] { MethodVisitor.class },
		new DynamicLogRemovingHandler(mv, removeUpTo));
	
	// Returning null lets the reader skip the body. The proxy is only used when there is a real
	// visitor to forward to.
	return mv == null ? null : logRemovingVisitor;
    }

    @Override
    public void visitInnerClass(String name, String outerName,
				String innerName, int access) {
	super.visitInnerClass(name, outerName, innerName, access);
    }

}
