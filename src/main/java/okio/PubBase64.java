package okio;

/**
 * Public door to okio 1.x's package-private Base64 decoder, which takes both the standard and the
 * URL-safe alphabet and gives null for malformed input.
 */
public final class PubBase64 {
    private PubBase64() {
    }

    public static byte[] decode(String encoded) {
        return Base64.decode(encoded);
    }
}
