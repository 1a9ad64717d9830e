package sample;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * A sample test class that the agent records; the project's own test run leaves it out.
 */
public class CalculatorTest {

    private Calculator calculator;

    @Before
    public void create() {
        calculator = new Calculator();
    }

    @Test
    public void adds() {
        assertEquals(3, calculator.add(1, 2));
    }

    @Test
    public void multiplies() {
        assertEquals(6, calculator.multiply(2, 3));
    }
}
