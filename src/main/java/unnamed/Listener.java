/*
 * Callback that receives a property name with a value of any type.
 */
package unnamed;

public interface Listener {
  public void setProperty(String propName, Object value);
}
