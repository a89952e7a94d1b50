/*
 * Finds a declared method by name and parameter types on an object's class or the nearest
 * superclass that declares it, stopping before Object, and returns null when none match.
 * Non-public methods are found too, but the caller must handle access.
 */
package app.torviria.render;

import java.lang.reflect.Method;

/**
 * 反射工具
 */
public class ReflectUtils {
    /**
     * 获取 Class 下的 method 方法对象，找不到时依次查找父类
     */
    public static Method findMethod(Object object, String methodName, Class<?>[] parameterTypes) {
        Class<?> cls;
        for (cls = object.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
            try {
                Method method = cls.getDeclaredMethod(methodName, parameterTypes);
                return method;
            } catch (Exception e) {
                // 当前类找不到时继续查找父类
            }
        }
        return null;
    }
}
