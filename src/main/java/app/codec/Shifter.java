package app.codec;

/**
 * Base of the code-point shifters: one offset removed, one added back.
 */
public abstract class Shifter {
  public abstract int removeOffset(int value);

  public abstract int expandCodepoint(int value);
}
