/*
 * Renders a method's parameter list as a string, both for the signature part of a node built by
 * MethodStackNode and, through the offset mapping, as a constant bound into advice such as
 * HierarchyAdvice.
 */
package harness.callgraph.instrumentation.advice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.StringJoiner;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

/**
 * Binds the instrumented method's erased parameter types, such as "(int,java.lang.String[])".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface SimplifiedSignature {

    class SimplifiedSignatureOffsetMapping implements Advice.OffsetMapping {

        /**
         * Erasure drops type arguments, so List<String> gives java.util.List; getActualName spells
         * arrays in source form; a method with no parameters gives "()".
         */
        static String of(MethodDescription method) {
            StringJoiner signature = new StringJoiner(",", "(", ")");
            for (TypeDescription type : method.getParameters().asTypeList().asErasures()) {
                signature.add(type.getActualName());
            }
            return signature.toString();
        }

        @Override
        public Target resolve(TypeDescription instrumentedType,
                              MethodDescription instrumentedMethod,
                              Assigner assigner,
                              Advice.ArgumentHandler argumentHandler,
                              Sort sort) {
            // The string is computed while the type is instrumented and embedded as a constant, so
            // no work is done at call time.
            return Target.ForStackManipulation.of(of(instrumentedMethod));
        }
    }
}
