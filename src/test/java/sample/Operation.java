package sample;

/**
 * The interface that the hierarchy sample names.
 */
public interface Operation {

    int apply(int a, int b);
}
