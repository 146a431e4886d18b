/*
 * Holds raw bytes alongside a decoded Sprite.
 */
package unnamed;

public final class ResourceEntry {
  byte[] bytes;
  public Sprite sprite;
}
