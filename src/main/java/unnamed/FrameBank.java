package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The archives bound to a drawable by property name, and the layer each header slot of the base
 * sprite draws from: a slot takes the entry of a bound archive whose type is that slot's id.
 */
public final class FrameBank {
    private Sprite base;
    public Hashtable bindings = new Hashtable();
    /**
     * Indexed by slot, rotation << 3 | frame index, as Sprite packs header entries.
     */
    public ResourceEntry[] layers;

    public FrameBank(Sprite base) {
        this.base = base;
    }

    /**
     * A null binding removes the key. Returns the archive the key held before, or null.
     */
    public ResourceArchive2 setBinding(String key, ResourceArchive2 binding) {
        // Hashtable.put and remove both return the previous value, so old is what the key held
        // before this call.
        ResourceArchive2 old = (ResourceArchive2) (binding == null ? bindings.remove(key) : bindings.put(key, binding));
        // layers is rebuilt from every binding on each change. If two archives share a type, the
        // one enumerated last wins, and Hashtable order is unspecified. A slot of 64 or more does
        // not fit.
        layers = new ResourceEntry[64];
        for (Enumeration e = bindings.elements(); e.hasMoreElements();) {
            ResourceArchive2 archive = (ResourceArchive2) e.nextElement();
            for (int i = 0; i < archive.entries.length; i++) {
                int slot = base.indexOf(archive.entryTypes[i]);
                if (slot >= 0) {
                    layers[slot] = archive.entries[i];
                }
            }
        }
        return old;
    }

    public ResourceArchive2 getBinding(String key) {
        return (ResourceArchive2) bindings.get(key);
    }

    /**
     * Releases the listener's subscription to every bound archive.
     */
    public void freeResidentSprites(Listener listener) {
        for (Enumeration e = bindings.elements(); e.hasMoreElements();) {
            ResourceManager.unsubscribe(listener, ((ResourceArchive2) e.nextElement()).archiveName, false);
        }
    }
}
