/*
 * Finds actors the player can interact with by scanning the registry's active actors. findCollider
 * returns the first actor whose bounds, widened by hitMargin, overlap the player's. findNearest
 * returns the closest actor that filterTarget accepts, scored as distance plus hitRadius.
 * filterTarget applies per-kind rules: kinds 1 and 33 need the player's pivot, kind 2 needs ammo,
 * and kind 7 needs a resolvable linked object.
 */
package unnamed;

public final class TargetFinder extends ShellSorter {

    /**
     * @return the first actor whose bounds intersect the player's
     */
    public static Widget findCollider() {
        // othInfo is reused for every actor and replaced by the array fillBounds returns.
        int[] othInfo = new int[4];
        int[] myInfo = new int[4];
        Widget myNpc;
        myNpc = GameMidlet.instance.getPlayer();
        // Bounds are x, y, width, height, which is why the margin code grows indices 2 and 3.
        myNpc.fillBounds(myInfo, false);
        Npc otherNpc;
        for (int i = 0; i < ActorRegistry.activeActors.size(); ++i) {
            otherNpc = ((Npc) ActorRegistry.activeActors.elementAt(i));
            // Skips the player, the world and its selection sprite; other actors are assumed to be Npc.
            if (otherNpc == myNpc || otherNpc == Constants.player || otherNpc == Constants.player.getSelectionSprite()) {
                continue;
            }
            othInfo = otherNpc.fillBounds(othInfo, true);
            if (otherNpc instanceof ToggleSprite) {
                // Toggle sprites are treated as 35 pixels tall.
                othInfo[3] = 35;
            }
            if (otherNpc.hitMargin > 0) {
                // Example: a margin of 4 turns 10,10,20,20 into 6,6,28,28.
                othInfo[0] -= otherNpc.hitMargin;
                othInfo[1] -= otherNpc.hitMargin;
                othInfo[2] += otherNpc.hitMargin << 1;
                othInfo[3] += otherNpc.hitMargin << 1;
            }
            if (ByteReader.rectsIntersect(myInfo[0], myInfo[1], myInfo[2], myInfo[3], othInfo[0], othInfo[1], othInfo[2], othInfo[3])) {
                return otherNpc;
            }
        }

        return null;
    }

    /**
     * @return the widget if it can currently be targeted, otherwise null
     */
    public static Widget filterTarget(Widget w) {
        if (w == null) {
            return null;
        }
        // Widgets that are not targetable or not interactive are rejected before the cast; any
        // widget passing both checks is cast to Npc.
        if (!w.targetable) {
            return null;
        }
        Npc tmpNpc;
        if (!w.interactive) {
            return null;
        }
        tmpNpc = ((Npc) w);
        switch (tmpNpc.getKind()) {
            case 1:
                // Kind 1 must share the player's pivot exactly and is also refused when both dirty
                // and selected.
                if (Constants.player.getPivotX() != tmpNpc.getPivotX() || Constants.player.getPivotY() != tmpNpc.getPivotY()) {
                    tmpNpc = null;
                } else if (tmpNpc.dirty && tmpNpc.selected) {
                    tmpNpc = null;
                }
                break;
            case 2:
                // Kind 2 is refused when out of ammo or dirty.
                if (tmpNpc.ammo == 0 || tmpNpc.dirty) {
                    tmpNpc = null;
                }
                break;
            case 33:
                if (Constants.player.getPivotX() != tmpNpc.getPivotX() || Constants.player.getPivotY() != tmpNpc.getPivotY()) {
                    tmpNpc = null;
                }
                break;
            case 7:
                ValueSprite portal = (ValueSprite) tmpNpc;

                short ids[] = portal.ids;
                if (ids == null) {
                    tmpNpc = null;
                    break;
                }
                // targetable once an id before the -1 terminator resolves to an object of type other than 0 or 2
                tmpNpc = null;
                for (int i = 0; i < ids.length && ids[i] != -1; ++i) {
                    Network obj = Network.lookup(ids[i], false);
                    if (obj == null) {
                        tmpNpc = null;
                    } else if (obj.type == 0) {
                        tmpNpc = null;
                    } else {
                        if (obj.type != 2) {
                            tmpNpc = (Npc) w;
                            break;
                        }
                        tmpNpc = null;
                    }
                }

                break;
            default:
                break;
        }
        return tmpNpc;
    }

    /**
     * @return the closest targetable actor within range, or null
     */
    public final Widget findNearest() {
        // Only actors whose distance plus hitRadius is under Settings.targetRange count; on ties the first
        // one wins.
        int bestDistance = Settings.targetRange;
        int bestIndex = -1;

        Npc me = (Npc) GameMidlet.instance.getPlayer();
        Npc otherNpc;
        int myY = me.y;
        int count = ActorRegistry.activeActors.size();
        for (int i = 0; i < count; ++i) {
            otherNpc = ((Npc) ActorRegistry.activeActors.elementAt(i));
            // Skips the player, its selection sprite, and toggle and selection sprites.
            if (otherNpc == GameMidlet.instance.getPlayer() || otherNpc == me.getSelectionSprite() || otherNpc instanceof ToggleSprite || otherNpc instanceof SelectionSprite) {
                continue;
            }
            int dist = ByteReader.distance(me.x, myY, otherNpc.x, otherNpc.y);
            // filterTarget runs only after the distance test passes, so distant actors skip its
            // lookups. Example: with a limit of 100, distance 60 and hitRadius 10 score 70, which
            // becomes the new limit.
            if (dist + otherNpc.hitRadius < bestDistance && null != filterTarget(otherNpc)) {
                bestDistance = dist + otherNpc.hitRadius;
                bestIndex = i;
            }

        }
        // bestIndex stays -1 when no actor qualified.
        if (bestIndex == -1) {
            return null;
        }
        return (Npc) ActorRegistry.activeActors.elementAt(bestIndex);

    }
}
