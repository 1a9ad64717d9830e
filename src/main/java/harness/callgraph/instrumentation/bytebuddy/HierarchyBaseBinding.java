/*
 * Supplies advice with a Class<?>[] constant built from one annotation on the instrumented method.
 * resolve scans the method's annotations by name, turns each type in the annotation's value
 * element into a class constant, and wraps them in an array creation.
 */
package harness.callgraph.instrumentation.bytebuddy;

import java.util.ArrayList;
import java.util.List;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.bytecode.StackManipulation;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.implementation.bytecode.collection.ArrayFactory;
import net.bytebuddy.implementation.bytecode.constant.ClassConstant;

/**
 * Binds a Class<?>[] constant: the value of the instrumented method's annotation of the given name,
 * or an empty array where the method does not carry it.
 */
public class HierarchyBaseBinding implements Advice.OffsetMapping {

    /**
     * Compared with the binary name of each annotation type, so the annotation class itself need
     * not be loaded by the agent.
     */
    private final String annotationName;

    public HierarchyBaseBinding(String annotationName) {
        this.annotationName = annotationName;
    }

    @Override
    public Target resolve(TypeDescription instrumentedType,
                          MethodDescription instrumentedMethod,
                          Assigner assigner,
                          Advice.ArgumentHandler argumentHandler,
                          Sort sort) {
        List<StackManipulation> interfaces = new ArrayList<>();
        // Only annotations declared directly on the method are scanned.
        for (AnnotationDescription annotation : instrumentedMethod.getDeclaredAnnotations()) {
            if (annotation.getAnnotationType().getName().equals(annotationName)) {
                // The value element is read as a type array; each entry becomes one element, in
                // the order the annotation lists them.
                for (TypeDescription type : annotation.getValue("value").resolve(TypeDescription[].class)) {
                    // A class constant makes the instrumented code load the named class itself,
                    // through its own class loader.
                    interfaces.add(ClassConstant.of(type));
                }
            }
        }
        // The array is always built, so a method without the annotation passes an empty Class[]
        // rather than null.
        return new Target.ForStackManipulation(ArrayFactory
                .forType(TypeDescription.ForLoadedType.of(Class.class).asGenericType())
                .withValues(interfaces));
    }
}
