/*
 * Keeps media items as an ordered queue whose head is index 0. Items are added at the tail, and
 * advance drops the head and returns the new one. Lookups match by equals or by name, and most
 * methods catch exceptions and return null.
 */
package app.playlist;

import java.util.ArrayList;
import java.util.List;

import app.playlist.model.MediaItem2;

public class Playlist {

    public List<MediaItem2> items = new ArrayList<>();

    public boolean contains(MediaItem2 item) {
        return items.contains(item);
    }

    /**
     * The first item whose name equals the argument wins; an item whose getName returns null
     * throws, which is caught and yields null.
     */
    public MediaItem2 findByName(String name) {
        try {
            for (int i=0; i < items.size(); i++) {
                if (items.get(i).getName().equals(name))
                    return items.get(i);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On an empty list getFirst gives null, so this returns false; a null item throws.
     */
    public boolean isFirst(MediaItem2 item) {
        return item.equals(getFirst());
    }

    public void addItem(MediaItem2 item) {
        items.add(item);
    }


    /**
     * Only the first equal occurrence is removed.
     */
    public boolean removeItem(MediaItem2 item) {
        if (contains(item)) {
            return items.remove(item);
        }
        return false;
    }

    public MediaItem2 getFirst() {
        try {
            if (items.size() < 1) return null;
            return items.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For [a,b,c] this removes a and returns b; [a] becomes empty and returns null; [] returns
     * null.
     */
    public MediaItem2 advance() {
        try {
            if (items.size() >= 2) {
                items.remove(0);
                return items.get(0);
            } else if (items.size() == 1) {
                items.remove(0);
            }
        } catch (Exception e) {}
        return null;
    }
}
