/*
 * Orders reflective methods by name, then parameter count, then parameter type names position by
 * position, then return type name; it returns 0 only for the same object or when every one of
 * these ties.
 */
package talvator.DMRTAK;

import java.lang.reflect.Method;
import java.util.Comparator;

public enum MethodComparator implements Comparator<Method> {
  INSTANCE;

  @Override
  public int compare(Method o1, Method o2) {

    if (o1 == o2) {
      return 0;
    }

    int result = o1.getName().compareTo(o2.getName());

    if (result != 0) {
      return result;
    }

    Class<?>[] o1Types = o1.getParameterTypes();
    Class<?>[] o2Types = o2.getParameterTypes();

    // Shorter parameter lists sort first, so foo() precedes foo(int) before any type names are
    // compared.
    if (o1Types.length < o2Types.length) {
      return -1;
    }

    if (o1Types.length > o2Types.length) {
      return 1;
    }

    for (int i = 0; i < o1Types.length; i++) {
      result = o1Types[i].getName().compareTo(o2Types[i].getName());

      if (result != 0) {
        return result;
      }
    }

    result = o1.getReturnType().getName().compareTo(o2.getReturnType().getName());

    return result;
  }
}
