package harness.callgraph.writer;

import static org.junit.Assert.assertEquals;

import harness.callgraph.graph.StackNode;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

public class JsonGraphWriterTest {

    private static String relation(String test, String source) throws IOException {
        StringWriter writer = new StringWriter();
        JsonGraphWriter.writeRelation(writer, new AbstractGraphWriter.Relation(source, test));
        return writer.toString();
    }

    @Test
    public void nodesAreWrittenWithTheirPartsAndStableHashes() throws IOException {
        String test = StackNode.ofMethod(StackNode.TEST, "p", "ATest", "t", "()", "ATest.java");
        // A test of the whole class, and a method of a type without package or source file.
        assertEquals("{\"test\":{\"id\":-1927050872,\"classId\":-1927050872,\"package\":\"p\",\"class\":\"ATest\"},"
                        + "\"source\":{\"id\":-490777888,\"classId\":1894,\"class\":\"A\",\"method\":\"m\",\"params\":\"(int,java.lang.String[])\"}}\n",
                relation(StackNode.ofClass("p", "ATest", true),
                        StackNode.ofMethod(StackNode.METHOD, null, "A", "m", "(int,java.lang.String[])", null)));
        // A resource's id is its classId; a test and a call of the same method hash alike.
        assertEquals("{\"test\":{\"id\":-466472005,\"classId\":-1927050872,\"package\":\"p\",\"class\":\"ATest\",\"method\":\"t\",\"params\":\"()\",\"file\":\"ATest.java\"},"
                        + "\"resource\":{\"id\":1640848326,\"classId\":1640848326,\"file\":\"a/r.txt\"}}\n",
                relation(test, StackNode.ofResource("a/r.txt")));
        assertEquals(StackNode.domainHashCode(test, true),
                StackNode.domainHashCode(StackNode.ofMethod(StackNode.METHOD, "p", "ATest", "t", "()", "Other.java"), true));
    }
}
