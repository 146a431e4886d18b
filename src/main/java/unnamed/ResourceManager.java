/*
 * Static cache of decoded resources keyed by name, with load tracking and deferred notification.
 * request answers from a loaded entry or parks the listener in pendingLoads, where the first
 * waiter triggers Audio.preload. put, putEntry, putMap and register store results, and
 * notifyLoaded moves waiters into listeners and queues callbacks for flushCallbacks to deliver
 * later. Composite Sprites wait for their frame resources the same way and are announced under
 * their own name once every frame is assigned. unsubscribe and release drop entries that have no
 * listeners left, except persistent ones, while get and load decode bytes synchronously by file
 * type.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ResourceManager
{
  public static void reset()
  {
    resources = new Hashtable();
    pendingLoads = new Hashtable();
    listeners = new Hashtable();
    pendingCallbacks = new Vector();
    deferred = new Hashtable();
    persistent = new Hashtable();
  }
  
  /**
   * The queue is copied and emptied under the lock, then setProperty runs outside it. Callbacks
   * queued during delivery wait for the next flush.
   */
  public static void flushCallbacks()
  {
    Vector queue = pendingCallbacks;
    Object[][] callbacks;
    synchronized (pendingCallbacks)
    {
      callbacks = new Object[queue.size()][];
      pendingCallbacks.copyInto(callbacks);
      pendingCallbacks.removeAllElements();
    }
    for (int i = 0; i < callbacks.length; i++) {
      ((Listener)callbacks[i][0]).setProperty(
        (String)callbacks[i][1], callbacks[i][2]);
    }
  }
  
  /**
   * Only a key that already has a listener list gains a listener. Reuse clears the key's deferred
   * mark, so the resource counts as in use again.
   */
  private static void addListener(Object obj, String key)
  {
    Vector registered;
    if ((registered = (Vector)listeners.get(key)) == null) {
      return;
    }
    registered.addElement(obj);
    deferred.remove(key);
  }
  
  private static void queueCallback(Listener callback, String key, Object value)
  {
    pendingCallbacks.addElement(new Object[] { callback, key, value });
  }
  
  /**
   * Only the first waiter for a key starts a preload; later waiters join the existing list.
   */
  private static void addWaiting(Object obj, String key)
  {
    Vector waiting;
    if ((waiting = (Vector)pendingLoads.get(key)) == null)
    {
      Vector newWaiting = new Vector();
      pendingLoads.put(key, newWaiting);
      newWaiting.addElement(obj);
      
      Audio.preload(key);
      return;
    } 
    waiting.addElement(obj);
  }
  
  /**
   * A Sprite counts as ready only once allLoaded is set. Even a ready resource is delivered
   * through the callback queue, not at once.
   */
  public static void request(Listener listener, String key)
  {
    Object obj;
    if (((obj = resources.get(key)) != null) && (
      (!(obj instanceof Sprite)) || (((Sprite)obj).allLoaded)))
    {
      addListener(listener, key);
      queueCallback(listener, key, obj);
      return;
    }
    addWaiting(listener, key);
  }
  
  public static Vector getListeners(String key)
  {
    return (Vector)listeners.get(key);
  }
  
  /**
   * With no waiting list it returns without notifying anyone. Otherwise the waiters join the
   * registered list, and every registered entry is told, including earlier ones. A Sprite entry
   * receives the frame and, once complete, is announced under its own name by recursion.
   */
  private static void notifyLoaded(String key, Object obj)
  {
    Vector waiting;
    if ((waiting = (Vector)pendingLoads.get(key)) == null) {
      return;
    }
    pendingLoads.remove(key);
    Vector registered;
    if ((registered = (Vector)listeners.get(key)) == null)
    {
      registered = new Vector();
      listeners.put(key, registered);
    }
    for (int i = 0; i < waiting.size(); i++) {
      registered.addElement(waiting.elementAt(i));
    }
    for (int i = 0; i < registered.size(); i++)
    {
      Object entry;
      if ((entry = registered.elementAt(i)) instanceof Listener)
      {
        queueCallback((Listener)entry, key, obj);
      }
      else
      {
        Sprite sprite = (Sprite)entry;
        sprite.assignFrame(key, (AnimatedSprite)obj);
        // a sprite whose frames are all present is itself loaded now
        if (sprite.allLoaded) {
          notifyLoaded(sprite.name, sprite);
        }
      }
    }
  }
  
  /**
   * Decodes a composite Sprite and collects its missing frames. Each frame is either assigned at
   * once from the cache or waited for.
   */
  public static void register(String key, byte[] data)
  {
    Sprite spr;
    (spr = new Sprite(data)).name = key;
    resources.put(key, spr);
    Vector missing = new Vector();
    for (int i = 0; i < spr.names.length; i++) {
      if (spr.frames[i] == null) {
        missing.addElement(spr.names[i]);
      }
    }
    String[] missingNames = new String[missing.size()];
    missing.copyInto(missingNames);
    for (int i = 0; i < missingNames.length; i++)
    {
      String frameName = missingNames[i];
      Object frame;
      if ((frame = resources.get(frameName)) == null) {
        addWaiting(spr, frameName);
      } else {
        addListener(spr, frameName);
        spr.assignFrame(frameName, (AnimatedSprite)frame);
      }
    }
    if (spr.allLoaded) {
      notifyLoaded(key, spr);
    }
  }
  
  /**
   * A resource that a packet carries as its name and bytes, decoded as its file type and kept.
   */
  public static Object parse(Command2 message)
  {
    // The packet carries the name, then the bytes; the result is always kept as persistent.
    String key = message.readString();
    return load(key, message.readBytes(), true);
  }
  
  public static void put(String key, AnimatedSprite res)
  {
    resources.put(key, res);
    notifyLoaded(key, res);
  }
  
  public static void putEntry(String key, Sprite res)
  {
    resources.put(key, res);
    notifyLoaded(key, res);
  }
  
  public static void putMap(String key, ResourceArchive2 res)
  {
    resources.put(key, res);
    notifyLoaded(key, res);
  }
  
  /**
   * Detaches the sprite from each frame's listener list. A frame left with no listeners is dropped
   * unless it is persistent.
   */
  private static void removeEntry(Sprite spr)
  {
    String[] names = spr.names;
    for (int i = 0; i < names.length; i++) {
      Vector registered;
      if ((registered = (Vector)listeners.get(names[i])) != null) {
        for (int j = 0; j < registered.size(); j++) {
          if (registered.elementAt(j) == spr)
          {
            registered.removeElementAt(j);
            j--;
          }
        }
      }
      if ((registered == null) || (registered.size() == 0))
      {
        listeners.remove(names[i]);
        if (persistent.get(names[i]) == null) {
          resources.remove(names[i]);
        }
      }
    }
  }
  
  public static void release(String key)
  {
    Object res;
    if ((res = resources.get(key)) == null) {
      return;
    }
    listeners.remove(key);
    if (persistent.get(key) == null)
    {
      resources.remove(key);
      // Only a Sprite that is not yet loaded also gives up its frame subscriptions.
      if (((res instanceof Sprite)) && (!((Sprite)res).loaded)) {
        removeEntry((Sprite)res);
      }
    }
  }
  
  public static void unsubscribe(Listener listener, String key, boolean removeNow)
  {
    Object res;
    // A listener still waiting for the key's load is taken off the waiting list as well.
    Vector waiting;
    if ((waiting = (Vector)pendingLoads.get(key)) != null) {
      // Every occurrence of the listener is removed, not just the first.
      while (waiting.removeElement(listener)) {}
    }
    if ((res = resources.get(key)) == null) {
      return;
    }
    Vector registered;
    if ((registered = (Vector)listeners.get(key)) != null) {
      for (int i = 0; i < registered.size(); i++) {
        if (registered.elementAt(i) == listener)
        {
          registered.removeElementAt(i);
          i--;
        }
      }
    }
    // With removeNow false, the last listener's departure only marks the key deferred and keeps
    // the resource. Once a key is deferred, later calls return early even with removeNow true,
    // until addListener clears the mark.
    if ((registered == null) || (registered.size() == 0))
    {
      listeners.remove(key);
      if (deferred.containsKey(key)) {
        return;
      }
      if (!removeNow)
      {
        deferred.put(key, key);
        return;
      }
      if (persistent.get(key) == null)
      {
        resources.remove(key);
        if (((res instanceof Sprite)) && (!((Sprite)res).loaded)) {
          removeEntry((Sprite)res);
        }
      }
    }
  }
  
  /**
   * A cache hit is returned as it is. Otherwise the bytes come from the file store and are decoded
   * at once, and the result is cached only when persist is set.
   */
  public static Object get(String key, boolean persist)
  {
    Object cached;
    if ((cached = resources.get(key)) != null) {
      return cached;
    }
    byte[] data = AppContext.fileStore.readBytes(key);
    return load(key, data, persist);
  }
  
  private static Object load(String key, byte[] data, boolean persist)
  {
    Object result = null;
    // The type comes from Audio.typeOf. Type 7 only acquires through Owner and leaves the result
    // null, and a failed decode also yields null, so neither is cached.
    switch (Audio.typeOf(key))
    {
    case 2: 
      try
      {
        result = new AnimatedSprite(data);
      } catch (Exception e) {}
      break;
    case 4: 
    case 8: 
      try
      {
        result = new AnimatedSprite(data);
      } catch (Exception e) {}
      break;
    case 7: 
      try
      {
        Owner.acquire(key, 0);
      } catch (Exception e) {}
      break;
    case 6: 
      try
      {
        result = Sprite.load(key, data);
      } catch (Exception e) {}
      break;
    case 1: 
      Sprite sprite;
      (sprite = new Sprite(data)).name = key;
      String[] names = sprite.names;
      for (int i = 0; i < names.length; i++)
        sprite.assignFrame(names[i], (AnimatedSprite)get(names[i], persist));
      result = sprite;
      break;
    case 5: 
      ResourceArchive2 map = new ResourceArchive2();
      try
      {
        map.load(key, data);
      } catch (Exception e) { map = null; }
      result = map;
    }
    // A null result is never stored, so a later get tries again.
    if (result == null) {
      return null;
    }
    if (persist)
    {
      resources.put(key, result);
      persistent.put(key, key);
    }
    return result;
  }
  
  /**
   * Only keys already cached are replaced, always as persistent, and no listener is notified.
   */
  public static void reload(String key, byte[] data)
  {
    if (resources.containsKey(key)) {
      load(key, data, true);
    }
  }
  
  /**
   * Decoded resources by name.
   */
  private static Hashtable resources = new Hashtable();
  /**
   * Keys still loading, mapped to the objects waiting for them.
   */
  private static Hashtable pendingLoads = new Hashtable();
  /**
   * Per key, the Listeners and Sprites already notified of it.
   */
  private static Hashtable listeners = new Hashtable();
  /**
   * Each entry is a listener, a key and a value, delivered by flushCallbacks.
   */
  private static Vector pendingCallbacks = new Vector();
  /**
   * Keys whose last listener left without removeNow; their resources stay cached.
   */
  private static Hashtable deferred = new Hashtable();
  /**
   * Keys that unsubscribe, release and removeEntry must not drop from resources.
   */
  private static Hashtable persistent = new Hashtable();
  
  // AppContext.resources, the scripts' reader: imageCache is the table of decoded resources, and
  // dataCache keeps the file bytes getBytes read while caching is on
  public Hashtable imageCache = resources;
  /**
   * Bytes read through getBytes; a null read is never stored, so a missing file is read again each
   * time.
   */
  public Hashtable dataCache = new Hashtable();
  private boolean caching = true;
  
  public void setCaching(boolean on)
  {
    // While caching is off, getBytes still reads files but stores none.
    caching = on;
  }
  
  // The bytes of a named file from the file store, null when it is not there
  public byte[] getBytes(String name)
  {
    byte[] data = (byte[])dataCache.get(name);
    if ((data == null) && ((data = AppContext.fileStore.readBytes(name)) != null) && (caching)) {
      dataCache.put(name, data);
    }
    return data;
  }
}
