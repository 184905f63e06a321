package app.codec;

/**
 * Stand-in for the string decoder that the first commit calls but does not hold. It decodes
 * nothing: every form hands back the text it was given, so the hidden literals stay as written.
 */
public final class StringDecoder {
  private StringDecoder() {}

  public static String decode(String text, char key, char variant) {
    return text;
  }

  public static String decode(String text, char key, char shift, char variant) {
    return text;
  }

  public static String decodeInterned(String text, char key, char variant) {
    return text;
  }

  public static String decodeInterned(String text, char key, char shift, char variant) {
    return text;
  }

  public static String decodeShort(String text, char key, char variant) {
    return text;
  }

  public static String decodeTwoKey(String text, char key, char variant) {
    return text;
  }

  public static String decodeThreeKey(String text, char key, char shift, char variant) {
    return text;
  }

  public static String decodeWithShift(String text, char key, char shift, char variant) {
    return text;
  }

  public static String decodeWithVariant(String text, char key, char shift, char variant) {
    return text;
  }
}
