/**
 * Base64 of the Medicode input and output files, handed to java.util.Base64.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    // the MIME decoder accepts line breaks in the content
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
