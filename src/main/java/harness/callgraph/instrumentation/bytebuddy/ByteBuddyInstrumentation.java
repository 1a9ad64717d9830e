/*
 * Builds and installs a Byte Buddy agent that weaves advice into application classes. Types whose
 * names match the includes prefixes, or that are loaded from a directory when package inference is
 * on, get advice on every declared method and constructor: test advice, test-all advice, or plain
 * advice, chosen by matchers. Hierarchy and always-run advice are added on top for tests carrying
 * the configured SDK annotations. All advice shares one sources map, which
 * MethodStackNode.Extractor fills and the MethodStackNode factory binding reads. ClassLoader
 * subtypes, optional always-run types and optional test suppression by selection are handled in
 * the same builder.
 */
package harness.callgraph.instrumentation.bytebuddy;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.instrumentation.advice.AlwaysRunAdvice;
import harness.callgraph.instrumentation.advice.ConstructorAdvice;
import harness.callgraph.instrumentation.advice.HarnessHierarchy;
import harness.callgraph.instrumentation.advice.HierarchyAdvice;
import harness.callgraph.instrumentation.advice.MethodAdvice;
import harness.callgraph.instrumentation.advice.MethodStackNode;
import harness.callgraph.instrumentation.advice.ResourceAdvice;
import harness.callgraph.instrumentation.advice.SimplifiedSignature;
import harness.callgraph.instrumentation.advice.TestAllConstructorAdvice;
import harness.callgraph.instrumentation.advice.TestAllMethodAdvice;
import harness.callgraph.instrumentation.advice.TestConstructorAdvice;
import harness.callgraph.instrumentation.advice.TestMethodAdvice;
import harness.callgraph.logger.LoggerFactory;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.agent.builder.ResettableClassFileTransformer;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.asm.MemberAttributeExtension;
import net.bytebuddy.description.NamedElement;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.jar.asm.AnnotationVisitor;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.matcher.NameMatcher;

public class ByteBuddyInstrumentation {

    /**
     * Class name mapped to method names. An empty set means every method and constructor of
     * exactly that type; a non-empty set means only those names, in any non-interface subtype.
     */
    private static final Map<String, Set<String>> ALWAYS_RUN = new HashMap<>();

    static {
        ALWAYS_RUN.put(Thread.class.getName(), Collections.singleton("start"));
        ALWAYS_RUN.put(Executor.class.getName(), new HashSet<>(Arrays.asList(
                "submit",
                "invoke",
                "invokeAll",
                "invokeAny",
                "execute")));
        ALWAYS_RUN.put("org.reflections.Reflections", Collections.emptySet());
        ALWAYS_RUN.put("sun.reflect.Reflection", Collections.emptySet());
    }

    /**
     * Name prefixes of the types to instrument.
     */
    private final Set<String> includes;

    private final Set<String> testAnnotations;

    private final Set<String> testAllAnnotations;

    private final Set<String> ignoreAnnotations;

    /**
     * Specs of the form "SuperType" or "SuperType/methodNameRegex" that mark test methods without
     * annotations.
     */
    private final Set<String> testSpecs;

    /**
     * Annotation type names compared by equality against test methods' annotations to pick
     * hierarchy and always-run advice.
     */
    private final String sdkHierarchy;

    private final String sdkAlwaysRun;

    private final boolean alwaysRunDetection;

    private final boolean packageInference;

    /**
     * Type name mapped to the test method names to keep, or "*" to keep all; null turns
     * suppression off.
     */
    private final Map<String, Set<String>> selection;

    private static <T extends NamedElement> ElementMatcher.Junction<T> nameStartsWith(Set<String> prefix) {
        return new NameMatcher<>(new StringSetMatcherStartsWith(prefix));
    }

    public ByteBuddyInstrumentation(Set<String> includes,
                                    Set<String> testAnnotations,
                                    Set<String> testAllAnnotations,
                                    Set<String> ignoreAnnotations,
                                    Set<String> testSpecs,
                                    String sdkHierarchy,
                                    String sdkAlwaysRun,
                                    boolean alwaysRunDetection,
                                    boolean packageInference,
                                    Map<String, Set<String>> selection) {
        this.includes = includes;
        this.testAnnotations = testAnnotations;
        this.testAllAnnotations = testAllAnnotations;
        this.ignoreAnnotations = ignoreAnnotations;
        this.testSpecs = testSpecs;
        this.sdkHierarchy = sdkHierarchy;
        this.sdkAlwaysRun = sdkAlwaysRun;
        this.alwaysRunDetection = alwaysRunDetection;
        this.packageInference = packageInference;
        this.selection = selection;
    }

    public void instrument(ThreadLocal<Boolean> filtered, LoggerFactory loggerFactory, Instrumentation instrumentation) {
        // Shared by the Extractor visitor and the stack-node binding, so the values that visitor
        // stores can be read when advice is bound.
        ConcurrentMap<String, String> sources = new ConcurrentHashMap<>();
        // A single mapping serves every advice class, so each one can use the stack-node,
        // SimplifiedSignature and HarnessHierarchy bindings.
        Advice.WithCustomMapping advice = Advice.withCustomMapping()
                .bind(new MethodStackNode.Factory(sources))
                .bind(SimplifiedSignature.class, new SimplifiedSignature.SimplifiedSignatureOffsetMapping())
                .bind(HarnessHierarchy.class, new HierarchyBaseBinding(sdkHierarchy));
        Advice methodAdvice = advice.to(MethodAdvice.class);
        Advice testMethodAdvice = advice.to(TestMethodAdvice.class);
        Advice testAllMethodAdvice = advice.to(TestAllMethodAdvice.class);
        Advice constructorAdvice = advice.to(ConstructorAdvice.class);
        Advice testConstructorAdvice = advice.to(TestConstructorAdvice.class);
        Advice testAllConstructorAdvice = advice.to(TestAllConstructorAdvice.class);
        Advice resourceAdvice = advice.to(ResourceAdvice.class);
        Advice hierarchyAdvice = advice.to(HierarchyAdvice.class);
        Advice alwaysRunAdvice = advice.to(AlwaysRunAdvice.class);
        // Each spec is "SuperType" or "SuperType/methodNameRegex"
        ElementMatcher.Junction<MethodDescription> testMethod = testSpecs.stream().map((signature) -> {
            String[] split = signature.split(Pattern.quote("/"), 2);
            ElementMatcher.Junction<MethodDescription> declaration = ElementMatchers.isDeclaredBy(ElementMatchers.hasSuperType(ElementMatchers.named(split[0])));
            if (split.length > 1) {
                // asPredicate uses find, so the regex may match anywhere in the name, e.g. "test"
                // matches "attestation"; anchor it with ^ and $ to match whole names.
                Predicate<String> matches = Pattern.compile(split[1]).asPredicate();
                return declaration.and(method -> matches.test(method.getInternalName()));
            } else {
                return declaration;
            }
        }).reduce(ElementMatcher.Junction::or).orElse(ElementMatchers.none()).or(ElementMatchers.declaresAnnotation(annotation -> testAnnotations.contains(annotation.getAnnotationType().getName())));
        ElementMatcher.Junction<MethodDescription> testAllMethod = ElementMatchers.declaresAnnotation(annotation -> testAllAnnotations.contains(annotation.getAnnotationType().getName()));
        // Applies only to methods that are already tests or test-all methods and also declare the
        // sdkHierarchy annotation.
        ElementMatcher<MethodDescription> hierarchy = testMethod.or(testAllMethod).and(ElementMatchers.declaresAnnotation(annotation -> annotation.getAnnotationType().getName().equals(sdkHierarchy)));
        ElementMatcher<MethodDescription> alwaysRun = testMethod.or(testAllMethod).and(ElementMatchers.declaresAnnotation(annotation -> annotation.getAnnotationType().getName().equals(sdkAlwaysRun)));
        // With inference on, a class loaded from a directory on disk is treated as application
        // code even when no include prefix matches.
        AgentBuilder.RawMatcher inferenceMatcher = (typeDescription, classLoader, module, classBeingRedefined, protectionDomain) -> {
            if (packageInference && protectionDomain != null) {
                CodeSource source = protectionDomain.getCodeSource();
                if (source != null) {
                    URL location = source.getLocation();
                    try {
                        // The URI form decodes escapes such as %20 and reads drive letters.
                        return location != null && new File(location.toURI()).isDirectory();
                    } catch (URISyntaxException e) {
                        // Not a valid URI, such as an unescaped space: its file part is a plain path.
                        return Files.isDirectory(Paths.get(location.getFile()));
                    } catch (IllegalArgumentException e) {
                        // Not a local file, such as a jrt: module.
                        return false;
                    }
                }
            }
            return false;
        };
        // Retransformation lets classes already loaded be rewritten, and disableClassFormatChanges
        // keeps the changes to method bodies, which retransformation needs. DECORATE keeps the
        // original class rather than rebasing it.
        AgentBuilder agentBuilder = new AgentBuilder.Default()
                .with(AgentBuilder.LocationStrategy.ForClassLoader.WEAK)
                .with(new CaffeineTypePoolCache())
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(new AgentBuilder.TransformerDecorator() {
                    @Override
                    public ResettableClassFileTransformer decorate(ResettableClassFileTransformer transformer) {
                        // Each transformer is wrapped together with the filtered thread-local.
                        return new FilterActivatingTransformer(transformer, filtered);
                    }
                })
                .disableClassFormatChanges()
                .with(AgentBuilder.TypeStrategy.Default.DECORATE)
                .ignore(new CallgraphIgnoreMatcher())
                .with(new TracerLogger(loggerFactory))
                .assureReadEdgeTo(instrumentation, TraceDispatcher.class)
                .type(nameStartsWith(includes)).or(inferenceMatcher)
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                    builder = builder.visit(new MethodStackNode.Extractor(sources));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(testMethod, testMethodAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .constructor(testMethod, testConstructorAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(testAllMethod, testAllMethodAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .constructor(testAllMethod, testAllConstructorAdvice));
                    // Plain advice skips tests, so each method or constructor gets exactly one of
                    // the plain, test or test-all entry advice.
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(ElementMatchers.not(testMethod.or(testAllMethod)), methodAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .constructor(ElementMatchers.not(testMethod.or(testAllMethod)), constructorAdvice));
                    // Hierarchy and always-run advice are stacked on test methods that already
                    // carry test advice.
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods().method(hierarchy, hierarchyAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods().method(alwaysRun, alwaysRunAdvice));
                    if (selection != null) {
                        Set<String> selections = selection.get(typeDescription.getName());
                        // Tests outside the selection get the ignore annotations added
                        if (selections == null || !selections.contains("*")) {
                            builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods().method(
                                    testMethod.and(selections == null
                                            ? ElementMatchers.<MethodDescription>any()
                                            : ElementMatchers.<MethodDescription>not(ElementMatchers.namedOneOf(selections.toArray(new String[0])))),
                                    new MemberAttributeExtension.ForMethod().attribute(instrumentedType -> (methodVisitor, methodDescription, annotationValueFilter) -> {
                                        for (String ignoreAnnotation : ignoreAnnotations) {
                                            // Each ignore annotation is added only if the method
                                            // does not already declare it, so no annotation is
                                            // duplicated.
                                            if (methodDescription.getDeclaredAnnotations().stream().noneMatch(annotation -> annotation.getAnnotationType().getName().equals(ignoreAnnotation))) {
                                                // Converts the name to a type descriptor, e.g.
                                                // "a.b.Skip" becomes "La/b/Skip;"; true makes the
                                                // annotation visible at runtime so runners can see
                                                // it.
                                                AnnotationVisitor av = methodVisitor.visitAnnotation("L" + ignoreAnnotation.replace('.', '/') + ";", true);
                                                av.visit("value", "Test execution suppressed by Harness test intelligence.");
                                                av.visitEnd();
                                            }
                                        }
                                    })));
                        }
                    }
                    return builder;
                })
                .type(ElementMatchers.isSubTypeOf(ClassLoader.class))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(ElementMatchers.nameStartsWith("getResource").and(ElementMatchers.takesArgument(0, String.class)), resourceAdvice));
                    return builder;
                });
        if (alwaysRunDetection) {
            for (Map.Entry<String, Set<String>> entry : ALWAYS_RUN.entrySet()) {
                // An empty method set matches the named type exactly and advises all of its
                // methods and constructors.
                if (entry.getValue().isEmpty()) {
                    agentBuilder = agentBuilder
                            .type(ElementMatchers.named(entry.getKey()))
                            .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                                builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods().invokable(ElementMatchers.any(), alwaysRunAdvice));
                                return builder;
                            });
                } else {
                    // A non-empty set advises only the named methods, in concrete subtypes such as
                    // an Executor implementation; interfaces are excluded from this rule.
                    agentBuilder = agentBuilder
                            .type(ElementMatchers.not(ElementMatchers.isInterface())).and(ElementMatchers.hasSuperType(ElementMatchers.named(entry.getKey())))
                            .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                                builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods().invokable(ElementMatchers.namedOneOf(entry.getValue().toArray(new String[0])), alwaysRunAdvice));
                                return builder;
                            });
                }
            }
        }
        // Nothing is instrumented until this call; with retransformation it also reworks classes
        // that are already loaded and match.
        agentBuilder.installOn(instrumentation);
    }
}
