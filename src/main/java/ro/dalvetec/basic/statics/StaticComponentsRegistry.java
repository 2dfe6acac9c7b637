package ro.dalvetec.basic.statics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the components that an embedding application makes known to the library, by key.
 */
public final class StaticComponentsRegistry {

  /**
   * The registered components, by key.
   */
  private static final Map<String, Object> COMPONENTS = new ConcurrentHashMap<>();

  /**
   * Registers a component.
   * 
   * @param key The key of the component.
   * @param component The component. Not <code>null</code>.
   */
  public static void put(String key, Object component) {
    COMPONENTS.put(key, component);
  }

  /**
   * Gets a registered component.
   * 
   * @param key The key of the component.
   * 
   * @return The component, or <code>null</code> if none is registered for the key.
   */
  public static Object get(String key) {
    return COMPONENTS.get(key);
  }

  /**
   * Constructor.
   */
  private StaticComponentsRegistry() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
