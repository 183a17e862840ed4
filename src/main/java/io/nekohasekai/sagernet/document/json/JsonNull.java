/*
 * Single shared marker for a JSON null, printed as the literal null.
 */
package io.nekohasekai.sagernet.document.json;

public final class JsonNull {
    public static final JsonNull INSTANCE = new JsonNull();

    @Override
    public final String toString() {
        return "null";
    }
}
