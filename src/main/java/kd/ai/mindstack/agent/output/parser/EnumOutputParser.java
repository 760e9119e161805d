/*
 * Maps a reply onto a constant of the enum class given at construction. The format instructions
 * list every constant name, and parsing tries an exact match first, then a match that ignores
 * case.
 */
package kd.ai.mindstack.agent.output.parser;

import java.util.EnumSet;

/**
 * 将回复解析为枚举值
 */
public class EnumOutputParser<T extends Enum> implements OutputParser<T> {

    private final String format;
    private final Class<?> enumCls;
    private final EnumSet<?> constants;

    public EnumOutputParser(final Class<?> enumCls) {
        this.enumCls = enumCls;
        // The raw casts let EnumSet accept the wildcard class. A class that is not an enum throws
        // here.
        this.constants = EnumSet.allOf((Class) enumCls);
        final StringBuilder sb = new StringBuilder("You must answer strictly with one of these enums:");
        for (final Enum<?> item : constants) {
            // This is always true because of the header text, so each name lands on its own line
            // after it.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(item.name());
        }
        format = sb.toString();
    }

    @Override
    public String getFormatInstructions() {
        return format;
    }

    @Override
    public T parse(String text) {
        text = text.trim();
        T result;
        try {
            // valueOf throws for any name that is not an exact match, which sends control to the
            // case-insensitive scan.
            result = (T) Enum.valueOf((Class) enumCls, text);
        } catch (final Exception e) {
            // 精确匹配失败时忽略大小写再匹配
            for (final Enum<?> item : constants) {
                if (item.name().equalsIgnoreCase(text)) {
                    return (T) item;
                }
            }
            throw new IllegalArgumentException(text + " is not an enum value @" + enumCls);
        }
        return result;
    }
}
