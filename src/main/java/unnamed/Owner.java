/*
 * Caches PathTrack resources by name in static tables that every Owner shares. requestLoad asks
 * Audio.preload once per name that is neither loaded nor already requested. acquire reads a
 * missing track from AppContext.archive, caches it and returns a FramePlayer. requestInstance
 * hands out ids, either creating a player right away or queueing a Request for a name not yet
 * loaded. releaseInstance uses the renderer's fetchCount to decide when to drop a track, and
 * clearAll empties every table.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Owner {
      /**
       * Used as a set: each requested name maps to itself until the name is loaded.
       */
      private static Hashtable requestedNames = new Hashtable();
      private static Hashtable loadedResources = new Hashtable();
      private static Vector pendingLoads = new Vector();
      private static Vector readyInstances = new Vector();
      private static IdGenerator idSource = new IdGenerator();

      public static void requestLoad(String name) {
        // Both checks together call preload at most once per name until the name is loaded or the
        // tables are cleared.
        if (loadedResources.get(name) != null) return;
        if (requestedNames.get(name) != null) return;
        requestedNames.put(name, name);
        Audio.preload(name);
      }

      public static FramePlayer acquire(String name, int segmentIndex) {
        PathTrack track = (PathTrack)loadedResources.get(name);
        if (track != null) {
          return track.createFrame(segmentIndex, null);
        } else {
          byte[] data = AppContext.archive.readBytes(name);
          // Null bytes mean the archive lacks the name: nothing is cached and the caller gets
          // null.
          if (data != null) {
            track = new PathTrack(name, data);

            // The name moves from the requested set to the loaded table.
            requestedNames.remove(name);
            loadedResources.put(name, track);

            return track.createFrame(segmentIndex, null);
          } else {
            return null;
          }
        }
      }

      /**
       * The returned id is stored in the player's instanceId for releaseInstance. Names not yet
       * loaded are queued as a Request. The newest entry goes first.
       */
      public final int requestInstance(String name, int x, int y, int delay) {
        int id = idSource.next();
        PathTrack track = (PathTrack)loadedResources.get(name);
        if (track != null) {
          // Only x reaches createFrame here; y and delay are used only by a queued Request.
          FramePlayer p = track.createFrame(x, null);
          p.instanceId = id;
          readyInstances.insertElementAt(p, 0);
        } else {
          Request r = new Request(this, name, x, y, delay, id);
          pendingLoads.insertElementAt(r, 0);
        }
        return id;
      }

      public static void releaseInstance(int id) {
        // Scans from the end, which is the oldest entry because inserts go to index 0. It stops at
        // the first match, and an unknown id does nothing.
        int idx = readyInstances.size() - 1;
        FramePlayer p = null;
        while (idx > -1) {
          p = (FramePlayer)readyInstances.elementAt(idx);
          if (p.instanceId == id) {
            p.renderer.fetchCount--;
            // fetchCount counts the users of a renderer. Below 1 the sprite is unsubscribed and
            // the track is removed under renderer.name, so the next acquire reads it again.
            if(p.renderer.fetchCount < 1){
              ResourceManager.unsubscribe(p.renderer, p.renderer.spriteName, true);
              loadedResources.remove(p.renderer.name);
            }
            readyInstances.removeElementAt(idx);
            return;
          }
          idx--;
        }
      }

      public static void clearAll() {
        loadedResources.clear();
        requestedNames.clear();
        pendingLoads.removeAllElements();
        readyInstances.removeAllElements();
      }
}
