/*
 * Builds, while a type is instrumented, the node string that method and constructor advice hand to
 * the dispatcher, and pushes it into the advice as a constant. Extractor records each type's
 * source file name in a map that it shares with Factory; Factory gives each annotated advice
 * parameter a StackNodeValueMapping that holds the same map and the annotation's kind; resolve
 * then reads the file name back for the node's last part. If the map has no entry for the type
 * when resolve runs, the file part is null, which StackNode.ofMethod writes as an empty part.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.graph.StackNode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.ConcurrentMap;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.field.FieldList;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.method.MethodList;
import net.bytebuddy.description.method.ParameterDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.OpenedClassReader;

/**
 * Binds the node string of the instrumented method, built once at instrumentation time. The value
 * is the node's kind: StackNode.METHOD, StackNode.TEST, or StackNode.TEST_CLASS for a scope of the
 * whole class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface MethodStackNode {

    /**
     * Advice that gives no value, such as MethodAdvice and ConstructorAdvice, gets METHOD nodes;
     * the test advice classes pass TEST or TEST_CLASS.
     */
    char value() default StackNode.METHOD;

    class Factory implements Advice.OffsetMapping.Factory<MethodStackNode> {

        /**
         * Shared with Extractor: keys are binary type names from getName, values are SourceFile
         * names.
         */
        private final ConcurrentMap<String, String> sources;

        public Factory(ConcurrentMap<String, String> sources) {
            this.sources = sources;
        }

        @Override
        public Class<MethodStackNode> getAnnotationType() {
            return MethodStackNode.class;
        }

        @Override
        public Advice.OffsetMapping make(ParameterDescription.InDefinedShape target,
                                         AnnotationDescription.Loadable<MethodStackNode> annotation,
                                         AdviceType adviceType) {
            // Each annotated parameter gets its own mapping, carrying the kind read from that
            // parameter's annotation.
            return new StackNodeValueMapping(sources, annotation.load().value());
        }
    }

    /**
     * Records the SourceFile name of each instrumented type, the file part of its nodes.
     */
    class Extractor extends AsmVisitorWrapper.AbstractBase {

        private final ConcurrentMap<String, String> sources;

        public Extractor(ConcurrentMap<String, String> sources) {
            this.sources = sources;
        }

        @Override
        public ClassVisitor wrap(TypeDescription instrumentedType,
                                 ClassVisitor classVisitor,
                                 Implementation.Context implementationContext,
                                 TypePool typePool,
                                 FieldList<FieldDescription.InDefinedShape> fields,
                                 MethodList<?> methods,
                                 int writerFlags,
                                 int readerFlags) {
            return new ClassVisitor(OpenedClassReader.ASM_API, classVisitor) {
                @Override
                public void visitSource(String source, String debug) {
                    if (source != null) {
                        // The key uses the same getName form that resolve looks up; a class
                        // without a SourceFile attribute reports null and is left out of the map.
                        sources.put(instrumentedType.getName(), source);
                    }
                    // Passing the call on keeps the SourceFile attribute in the class that is
                    // written.
                    super.visitSource(source, debug);
                }
            };
        }
    }

    class StackNodeValueMapping implements Advice.OffsetMapping {

        private final ConcurrentMap<String, String> sources;

        private final char kind;

        StackNodeValueMapping(ConcurrentMap<String, String> sources, char kind) {
            this.sources = sources;
            this.kind = kind;
        }

        /**
         * Names a nested, anonymous or generated class by the class it stands in: "Outer$Inner"
         * gives "Outer".
         */
        public static String crop(String simpleName) {
            // Only the first '$' counts, so "Outer$Inner$1" also gives "Outer"; index > 0 keeps a
            // name that starts with '$', or has no '$', unchanged.
            int index = simpleName.indexOf('$');
            return index > 0 ? simpleName.substring(0, index) : simpleName;
        }

        @Override
        public Target resolve(TypeDescription instrumentedType,
                              MethodDescription instrumentedMethod,
                              Assigner assigner,
                              Advice.ArgumentHandler argumentHandler,
                              Sort sort) {
            // Example: "sample.Calculator" has its last '.' at index 6, giving package "sample"
            // and class "Calculator"; in the default package the index is -1, so the package is
            // null and substring(0) keeps the whole name.
            String typeName = instrumentedType.getName();
            int index = typeName.lastIndexOf('.');
            String packageName = index == -1 ? null : typeName.substring(0, index);
            String className = crop(typeName.substring(index + 1));
            // A TEST_CLASS node holds only package and class, so every method of the class yields
            // the same scope node; the other kinds give, for example,
            // "Msample;Calculator;add;(int,int);Calculator.java".
            return Target.ForStackManipulation.of(kind == StackNode.TEST_CLASS
                    ? StackNode.ofClass(packageName, className, true)
                    : StackNode.ofMethod(kind, packageName, className, instrumentedMethod.getInternalName(),
                    SimplifiedSignature.SimplifiedSignatureOffsetMapping.of(instrumentedMethod),
                    sources.get(typeName)));
        }
    }
}
