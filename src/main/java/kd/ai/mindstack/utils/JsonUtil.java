/*
 * fastjson facade used for request bodies, tool schemas and model replies. Output never holds
 * fastjson "$ref" placeholders, since request bodies are built from shared maps.
 */
package kd.ai.mindstack.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class JsonUtil {

    private JsonUtil() {
    }

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
    }

    /// 格式化输出
    public static String toJSONStringPretty(Object object) {
        return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.PrettyFormat);
    }

    public static JSONObject parseObject(String text) {
        return JSON.parseObject(text);
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
