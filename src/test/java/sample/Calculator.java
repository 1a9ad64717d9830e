package sample;

/**
 * The class that the sample tests exercise under the agent.
 */
public class Calculator implements Operation {

    @Override
    public int apply(int a, int b) {
        return add(a, b);
    }

    public int add(int a, int b) {
        return a + b;
    }

    public int multiply(int a, int b) {
        return a * b;
    }
}
