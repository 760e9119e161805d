/*
 * Resolves variable expressions such as a, a.b, a[0] and a.b[1][2].c against a VarProvider.
 * getByExpression tries the whole expression as a key first. It then splits off the trailing index
 * chain or the last dotted property and resolves the part before it recursively.
 * getArrayPropertyValue walks index chains through arrays and Lists, and getObjectProperty reads
 * one property from a VarGettable, a Map, or by reflection. Missing parents and failed reads raise
 * GetVarExpressionException.
 */
package kd.ai.mindstack.agent.prompt.var;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.ai.mindstack.exception.GetVarExpressionException;

import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.commons.lang.reflect.MethodUtils;

final class VarUtil {


    /**
     * An exact key wins over path parsing, so a key literally named "a.b" is returned as it is.
     */
    static Object getByExpression(VarProvider vp, String exp) {
        // 如果包含父级，先检测
        if (!vp.containsKey(exp)) {
            // 检测数组语法： a[0], a[0][1]
            int p1 = exp.indexOf('[', exp.lastIndexOf('.') + 1);
            // p1 is the first '[' after the last '.', and p2 that '.'. For "a.b[2]", p1=3 > p2=1,
            // so "a.b" is resolved and then indexed; for "a[0].name" there is no '[' after p2=4,
            // so "a[0]" is resolved and then its name is read.
            int p2 = exp.lastIndexOf('.');

            // var[0]
            if (p1 != -1 && (p2 == -1 || p1 > p2)) {
                String arrayDef = exp.substring(p1);
                String property = exp.substring(0, p1);
                Object ret = getByExpression(vp, property);
                if (ret == null) {
                    throw new GetVarExpressionException("Var not found: " + exp);
                }
                return getArrayPropertyValue(ret, property, arrayDef, exp);
            } else if (p2 == -1) {
                // A plain name that is not a key returns null rather than throwing, which lets
                // Prompt use its default or keep the placeholder.
                return null;
            }

            String property = exp.substring(p2 + 1);
            String parentKey = exp.substring(0, p2);
            Object parentObject = getByExpression(vp, parentKey);
            // A null or missing parent is an error, unlike a missing plain name.
            if (parentObject == null) {
                throw new GetVarExpressionException("Var not found: " + exp);
            }
            return getObjectProperty(parentObject, property);

        }

        return vp.get(exp);
    }


    /**
     * Splitting "[0][1]" on '[' gives "", "0]" and "1]"; the empty piece is skipped and ']' is
     * stripped, so the value is indexed by 0, then by 1. A non-numeric or out-of-range index
     * raises the library's own exception, not GetVarExpressionException.
     */
    private static Object getArrayPropertyValue(Object ret, String property, String arrayDef, String exp) {
        String[] ss = arrayDef.split("\\[");
        for (String seg : ss) {
            if (!seg.isEmpty()) {
                seg = seg.replace("]", "");
                if (ret == null) {
                    throw new GetVarExpressionException(property + " is null: " + exp);
                }
                if (ret.getClass().isArray()) {
                    ret = Array.get(ret, Integer.parseInt(seg));
                } else if (ret instanceof List) {
                    ret = ((List<?>) ret).get(Integer.parseInt(seg));
                } else {
                    throw new GetVarExpressionException(property + " is not an array or list: " + exp);
                }
            }
        }
        return ret;
    }

    /**
     * For property name, the lookup order is method Name(), then getName(), then isName(). Next
     * comes any public no-argument method matching those forms ignoring case, and last a field
     * named name, read with access forced. When no such method exists, invoke fails and the next
     * form is tried. An exception thrown by a matching getter in the first three tries also moves
     * on to the next form.
     */
    private static Object getObjectProperty(Object parentObject, String property) {

        // 直接获取里的数据
        if (parentObject instanceof VarGettable) {
            return ((VarGettable) parentObject).getVar(property);
        }

        Class<?> cls = parentObject.getClass();

        // Maps are read by key; an absent key yields null, not an exception.
        if (Map.class.isAssignableFrom(cls)) {
            return ((Map<?, ?>) parentObject).get(property);
        }

        // 通过方法、成员变量获取

        try {
            // 先试试方法
            String uProperty = property;
            // An empty property stays empty, so the first tries look for methods named "", "get"
            // and "is".
            if (uProperty.isEmpty()) {
                uProperty = uProperty.toUpperCase();
            } else {
                uProperty = Character.toUpperCase(uProperty.charAt(0)) + uProperty.substring(1);
            }
            String name = uProperty;

            try {
                Method method = MethodUtils.getAccessibleMethod(cls, name, new Class[0]);
                return method.invoke(parentObject);
            } catch (Exception ignored) {
                // 尝试 get 开头的
                name = "get" + uProperty;
                try {
                    Method method = MethodUtils.getAccessibleMethod(cls, name, new Class[0]);
                    return method.invoke(parentObject);
                } catch (Exception ignored1) {
                    // 尝试is 开头的
                    name = "is" + uProperty;
                    try {
                        Method method = MethodUtils.getAccessibleMethod(cls, name, new Class[0]);
                        return method.invoke(parentObject);
                    } catch (Exception ignored2) {

                        // 这里不再区分大小写了
                        for (Method method : cls.getMethods()) {
                            if (method.getParameterCount() == 0) {
                                name = method.getName();
                                if (name.equalsIgnoreCase(property)
                                        || name.equalsIgnoreCase("is" + property)
                                        || name.equalsIgnoreCase("get" + property)) {
                                    method = MethodUtils.getAccessibleMethod(cls, name, new Class[0]);
                                    // An exception thrown here is not retried; the outer catch
                                    // wraps it in GetVarExpressionException.
                                    return method.invoke(parentObject);
                                }
                            }
                        }

                        // 尝试成员变量
                        try {
                            // If no field exists either, control reaches the final throw, which
                            // names the property and the object.
                            return FieldUtils.readField(parentObject, property, true);
                        } catch (Exception ignored3) {
                            // 如果是map
                            if (parentObject instanceof Map) {
                                return ((Map<?, ?>) parentObject).get(property);
                            }
                        }

                    }

                }
            }
        } catch (Exception ex) {
            // 其它错误相关
            throw new GetVarExpressionException(ex);
        }

        // 最后抛异常
        throw new GetVarExpressionException("\"" + property + "\" not found in " + parentObject + ".");
    }
}
