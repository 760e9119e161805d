/*
 * Small string helpers: emptiness and blankness tests, joining with a separator, splitting into
 * lines, and trimming leading and trailing white space and line breaks.
 */
package kd.ai.mindstack.utils;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isBlank(String s) {
        return isNullOrBlank(s);
    }

    /// 空行：null、空串或只含空白字符
    public static boolean isBlankLine(String line) {
        return isNullOrBlank(line);
    }

    /// 用分隔符连接各部分，null 部分写作 "null"
    public static String join(String separator, Object... parts) {
        if (parts == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /// 按 \n、\r\n 或 \r 拆分成行
    public static String[] splitByLine(String text) {
        if (text == null) {
            return new String[0];
        }
        return text.split("\r\n|\r|\n", -1);
    }

    public static String trimWhitespaceAndNewlines(String s) {
        return s == null ? null : s.strip();
    }
}
