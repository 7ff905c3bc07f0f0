package de.brinobex.common;

public class StringHelper {

    /** Joins the parts that are neither null nor empty, e.g. (" ", null, "a", "", "b") gives "a b". */
    public static String joinIfNotIsNullOrEmpty(String separator, String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (out.length() > 0) out.append(separator);
            out.append(part);
        }
        return out.toString();
    }
}
