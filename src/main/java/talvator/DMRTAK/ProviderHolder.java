/*
 * Holds two Provider singletons that are created once at class load: a reflectively constructed
 * ReflectiveProvider, which is null on the lite runtime or when construction throws, and a
 * FallbackProvider.
 */
package talvator.DMRTAK;

@CheckReturnValue
final class ProviderHolder {
  private static final Provider reflectiveInstance = createReflectiveInstance();
  private static final Provider fallbackInstance = new FallbackProvider();

  private static Provider createReflectiveInstance() {
    if (Platform.liteRuntime) {
      return null;
    } else {
      try {
        return ReflectiveProvider.class.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        return null;
      }
    }
  }

  private ProviderHolder() {}

  static Provider getReflectiveInstance() {
    return reflectiveInstance;
  }

  static Provider getFallbackInstance() {
    return fallbackInstance;
  }
}
