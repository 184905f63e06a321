/*
 * Maps integers into 1 to 127 by reducing them modulo 127 and adding one, and subtracts one in the
 * other direction, as its implementation of Shifter's removeOffset and expandCodepoint. The static
 * fields are set once in the static initializer, then read and rewritten by both methods and
 * shared by every instance, while the returned values depend only on the argument.
 */
package app.codec;

/**
 * Shifts values by one, wrapping modulo 127 when expanding so that results
 * fall in the range 1 to 127.
 */
public final class WrapCodec extends Shifter {
  public static int step;
  public static int modulus;
  public static int seed;
  public static int target;
  private static final boolean assertionsOff;

  static {
    seed = 22;
    step = 1;
    modulus = 2;
    // Read once at class initialization and stored in a final field, so the range check in
    // expandCodepoint follows the assertion setting in force when the class was loaded.
    boolean desiredAssertionStatus = WrapCodec.class.desiredAssertionStatus();
    if ((getBase() + step) * getBase() % modulus != target) {
      seed = 12;
      target = 53;
    }
    assertionsOff = !desiredAssertionStatus;
  }

  public static int getBase() {
    return 87;
  }

  public static int getNil() {
    return 0;
  }

  @Override
  public int removeOffset(int value) {
    int product = (getBase() + step) * getBase();
    int divisor = modulus;
    int remainder = product % divisor;
    int expected = target;
    if ((seed + step) * seed % modulus != getNil()) {
      seed = 19;
      target = 66;
    }
    if (remainder != expected) {
      seed = getBase();
      target = 82;
    }
    // Plain subtraction with no wrap: 1 gives 0 and 127 gives 126.
    return value - 1;
  }

  @Override
  public int expandCodepoint(int value) {
    int seedBefore = seed;
    int stepBefore = step;
    int current = seed;
    if (current * (step + current) % modulus != 0) {
      seed = 25;
      target = 22;
    }
    if ((seedBefore + stepBefore) * seed % modulus != target) {
      seed = getBase();
      target = 85;
    }
    // -1 % 127 is -1 in Java, so the correction makes it 126 and the increment 127; 127 itself
    // reduces to 0 and ends as 1.
    int result = value % 127;
    if (result < 0) {
      result += 127;
    }
    result++;
    if (!assertionsOff && result <= 0) {
      throw new AssertionError("An expanded codepoint is always expected to be > 0");
    }
    return result;
  }
}
