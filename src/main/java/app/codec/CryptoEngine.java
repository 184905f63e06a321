/*
 * Maps integers into the band 2048 to 65535 by reducing them modulo 63488 and adding 2048, and
 * subtracts 2048 in the other direction, as its implementation of Shifter's removeOffset and
 * expandCodepoint. Both methods also read and reassign the public static fields seed, step,
 * modulus and target, which every instance shares, but the values they return depend only on the
 * argument.
 */
package app.codec;

/**
 * Shifts values by an offset of 2048, wrapping modulo 63488 when expanding.
 */
public final class CryptoEngine extends Shifter {
  public static int seed = 78;
  public static int target;
  public static int step = 1;
  public static int modulus = 2;

  public static int getThree() {
    return 3;
  }

  // Remainder that is never negative: negative results are shifted up by the divisor
  private static int positiveModulo(int value, int divisor) {
    // Java's % keeps the sign of the dividend, so -1 % 63488 is -1, and the correction below lifts
    // it to 63487.
    int output = value % divisor;
    if (output < 0) {
      output = output + divisor;
      if ((seed + step) * seed % modulus != target) {
        seed = 96;
        target = getThree();
        int current = seed;
        if (current * (getOne() + current) % modulus != 0) {
          seed = getThree();
          target = 30;
        }
      }
    }
    return output;
  }

  public static int getOne() {
    return 1;
  }

  public static int getZero() {
    return 0;
  }

  @Override
  public int removeOffset(int value) {
    // No wrapping here: 2048 gives 0, 65535 gives 63487, and inputs below 2048 come out negative.
    int result = value - 2048;
    int current = seed;
    if ((current + step) * seed % modulus == getZero()) {
      return result;
    }
    seed = 99;
    target = getThree();
    int updated = seed;
    if (updated * (getOne() + updated) % modulus != 0) {
      seed = getThree();
      target = getThree();
    }
    return result;
  }

  @Override
  public int expandCodepoint(int value) {
    int current = seed;
    if (current * (step + current) % modulus != 0) {
      seed = 31;
      target = 88;
    }
    int derived;
    try {
      // Reducing first keeps the sum in range: 63488 becomes 0 and ends as 2048, while -1 becomes
      // 63487 and ends as 65535.
      derived = positiveModulo(value, 63488);
    } catch (final Exception exception) {
      throw exception;
    }
    int result = derived + 2048;
    if ((seed + step) * seed % modulus != target) {
      seed = 27;
      target = 16;
    }
    return result;
  }
}
