package team.anterra.player.util;

import java.lang.reflect.Field;

/**
 * Reads fields that a library class keeps private.
 */
public class ReflectionUtils {

    // Looks the field up in the class and its superclasses; null when it is not found.
    @SuppressWarnings("unchecked")
    public static <T> T getField(Object target, String fieldName) {
        // Walks up to Object. The first class declaring the name wins, so a subclass field hides a
        // superclass field of the same name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                // An unchecked cast: a T that does not match fails with ClassCastException in the
                // caller.
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // try the superclass
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
