package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps a layer-sorted list of on-screen actor effects that is shared across instances, and steps
 * the one owner drawable whose id matches an effect.
 */
public final class Panels {
    private static Vector effects = new Vector(); // Vector of ActorData

    Drawable owner = null;
    int ownerId = -1;

    public static int moveHandlerId;
    public static int tickHandlerId;

    /**
     * Walks the effects from last to first so that a handler which removes effects does not make
     * the loop skip the one that has shifted into the freed index.
     */
    public final void update(final int minLayer, final int maxLayer) {
        boolean ownerFound = false;
        for (int i = effects.size() - 1; i >= 0; i--) {
            ActorData effect = (ActorData) effects.elementAt(i);
            // The owner check runs before the visibility filters, so the owner is still stepped
            // when its effect is off screen or disabled.
            if (effect.id == ownerId) {
                ownerFound = true;
            }

            // attrs[0] is tested against a half-open range, so an effect whose attrs[0] equals
            // maxLayer is skipped.
            if (effect.attrs[0] < minLayer || effect.attrs[0] >= maxLayer) {
                continue;
            }

            final ActorData current = effect;

            if (!effect.enabled) {
                continue;
            }

            // While commands are pending, effects whose attrs[0] is below the menu layer are
            // frozen, with no movement, key handling or tick.
            if (CommandRunner.activeCount > 0 && current.attrs[0] < Settings.menuLayer) {
                continue;
            }

            // Multi-cell effects move each movable cell, while single-cell effects move the whole
            // effect by its x and y origin.
            if (current.hasMultipleCells) {
                ActorData effectCopy = current;
                int count = current.items.size();
                for (int cellIndex = 0; cellIndex < count; cellIndex++) {
                    PanelItem element = (PanelItem) effectCopy.items.elementAt(cellIndex);
                    if (element.movable) {
                        // Jitter offsets come in pairs and take priority over directional
                        // movement. For example, a length of 6 gives three steps, and the array is
                        // set to null on the first pass after the last pair.
                        if (effectCopy.idleJitterOffsets != null) {
                            // every movable cell takes the same pair; the index advances after the loop
                            if (effectCopy.idleJitterIndex < effectCopy.idleJitterOffsets.length / 2) {
                                element.x -= effectCopy.idleJitterOffsets[effectCopy.idleJitterIndex << 1];
                                element.y -= effectCopy.idleJitterOffsets[(effectCopy.idleJitterIndex << 1) + 1];
                            }
                        } else if (effectCopy.moveDirection != -1) {
                            // Direction 0 moves down, 1 moves right, 2 moves left and 3 moves up.
                            // Any other value other than -1 leaves the effect still.
                            switch (effectCopy.moveDirection) {
                                case 0:
                                    element.y += effectCopy.moveStep;
                                    break;
                                case 1:
                                    element.x += effectCopy.moveStep;
                                    break;
                                case 2:
                                    element.x -= effectCopy.moveStep;
                                    break;
                                case 3:
                                    element.y -= effectCopy.moveStep;
                                    break;
                            }
                        }
                    }
                }
                if (effectCopy.idleJitterOffsets != null
                        && effectCopy.idleJitterIndex++ >= effectCopy.idleJitterOffsets.length / 2) {
                    effectCopy.idleJitterOffsets = null;
                }
            } else {
                ActorData effectCopy = current;
                if (current.idleJitterOffsets != null) {
                    if (effectCopy.idleJitterIndex < effectCopy.idleJitterOffsets.length / 2) {
                        effectCopy.x -= effectCopy.idleJitterOffsets[effectCopy.idleJitterIndex << 1];
                        effectCopy.y -= effectCopy.idleJitterOffsets[(effectCopy.idleJitterIndex << 1) + 1];
                        effectCopy.idleJitterIndex++;
                    } else {
                        effectCopy.idleJitterOffsets = null;
                    }
                } else if (effectCopy.moveDirection != -1) {
                    switch (effectCopy.moveDirection) {
                        case 0:
                            effectCopy.y += effectCopy.moveStep;
                            break;
                        case 1:
                            effectCopy.x += effectCopy.moveStep;
                            break;
                        case 2:
                            effectCopy.x -= effectCopy.moveStep;
                            break;
                        case 3:
                            effectCopy.y -= effectCopy.moveStep;
                            break;
                    }
                }
            }

            // a fired key command skips the tick countdown for this pass
            boolean handled = false;
            // Non-negative values are key codes. -2 clears stale input, -3 fires on a tap, and -4
            // clears input and then fires on a tap.
            if (current.effectKeyCommand >= 0) {
                if (InputState.consumePress(current.effectKeyCommand, current.effectKeyNontapped)) {
                    Session session = GameMidlet.instance.getScene().session;
                    ((EtfVm) session.vm).callIndex(moveHandlerId, new int[]{current.id, current.effectKeyCommand});
                    handled = true;
                }
            } else if (current.effectKeyCommand == -2) {
                if (InputState.pressedBits == 0L || InputState.releasedBits != 0L) {
                    InputState.clearAll();
                }
            } else if (current.effectKeyCommand == -3 && InputState.hasPressed()) {
                Session session = GameMidlet.instance.getScene().session;
                ((EtfVm) session.vm).callIndex(moveHandlerId, new int[]{current.id, current.effectKeyCommand});
                handled = true;
            } else if (current.effectKeyCommand == -4 && InputState.hasPressed()) {
                if (InputState.pressedBits == 0L || InputState.releasedBits != 0L) {
                    InputState.clearAll();
                }
                Session session = GameMidlet.instance.getScene().session;
                ((EtfVm) session.vm).callIndex(moveHandlerId, new int[]{current.id, current.effectKeyCommand});
                handled = true;
            }

            // With a reset of 5, the tick handler fires on every fifth unhandled pass. A negative
            // reset turns the tick off.
            if (!handled && current.effectKeyCountdownReset >= 0) {
                current.effectKeyCountdown += 1L;
                if (current.effectKeyCountdown >= current.effectKeyCountdownReset) {
                    Session session = GameMidlet.instance.getScene().session;
                    ((EtfVm) session.vm).callIndex(tickHandlerId, new int[]{current.id});
                    current.effectKeyCountdown = 0L;
                }
            }

            // Script handlers may remove effects. This clamp keeps i at most one past the list, so the
            // next decrement reads the last element not yet visited.
            if (i > effects.size()) {
                i = effects.size();
            }
        }

        if (ownerFound) {
            owner.tick();
        }
    }

    /**
     * Draws from first to last in layer order, so effects with a higher layer are painted on top.
     */
    public static void drawLayer(Graphics graphics, int minLayer, int maxLayer) {
        for (int i = 0; i < effects.size(); i++) {
            ActorData effect = (ActorData) effects.elementAt(i);

            if (effect.attrs[0] < minLayer || effect.attrs[0] >= maxLayer) {
                continue;
            }

            ActorData current = effect;
            if (!effect.enabled) {
                continue;
            }

            if (current.items.size() == 0) {
                continue;
            }

            // The clip origin is clamped to zero, but its width and height are not shrunk to make
            // up for a negative origin.
            graphics.setClip(
                    current.x > 0 ? current.x : 0,
                    current.y > 0 ? current.y : 0,
                    current.width,
                    current.height
            );

            int count = current.items.size();

            for (int j = 0; j < count; j++) {
                PanelItem cell = (PanelItem) current.items.elementAt(j);
                // A bad payload cast or a draw failure only skips that one cell, and the rest of
                // the effect still draws.
                try {
                    PanelItem cellCopy = cell;
                    Graphics graphicsCopy = graphics;
                    ActorData c = current;
                    Object payload = cellCopy.content;
                    int x = c.x + cellCopy.x;
                    int y = c.y + cellCopy.y;

                    switch (cellCopy.kind) {
                        case 0:
                            if (c.attrs[4] != 0) {
                                FontUtils.drawWrappedText(
                                        graphicsCopy,
                                        (String) payload,
                                        x,
                                        y,
                                        c.attrs[2],
                                        c.attrs[3],
                                        true,
                                        cellCopy.param
                                );
                                break;
                            }
                            FontUtils.drawWrappedText(
                                    graphicsCopy,
                                    (String) payload,
                                    x,
                                    y,
                                    c.attrs[2],
                                    c.attrs[3],
                                    false,
                                    cellCopy.param
                            );
                            break;

                        case 1:
                            graphicsCopy.drawImage((Image) payload, x, y, cellCopy.param);
                            break;

                        case 2:
                            // For cases 2, 12 and 13, param packs a frame index in the low 16 bits
                            // and an anchor in the high bits. A negative param hides the sprite.
                            if (cellCopy.param >= 0) {
                                ((AnimatedSprite) payload)
                                        .drawAnchored(graphicsCopy, cellCopy.param & 0xFFFF, x, y, cellCopy.param >> 16);
                            }
                            break;

                        case 3:
                            Drawable drawable = (Drawable) payload;
                            drawable.draw(graphicsCopy, x, y);
                            // A drawable payload advances its animation each time it is drawn, so
                            // a drawable that is off screen or disabled does not animate.
                            drawable.tick();
                            break;

                        case 4:
                            int[] coords4 = (int[]) (int[]) payload;
                            graphicsCopy.setColor(cellCopy.param);
                            graphicsCopy.drawLine(coords4[0] + x, coords4[1] + y, coords4[2] + x, coords4[3] + y);
                            break;

                        case 5:
                            int[] coords5 = (int[]) (int[]) payload;
                            graphicsCopy.setColor(cellCopy.param);
                            graphicsCopy.drawRect(x, y, coords5[0], coords5[1]);
                            break;

                        case 6:
                            int[] coords6 = (int[]) (int[]) payload;
                            graphicsCopy.setColor(cellCopy.param);
                            graphicsCopy.fillRect(x, y, coords6[0], coords6[1]);
                            break;

                        case 7:
                            int[] coords7 = (int[]) (int[]) payload;
                            FontUtils.fillArgbRect(graphicsCopy, cellCopy.param, x, y, coords7[0], coords7[1]);
                            break;

                        case 8:
                            Npc actor = (Npc) ActorRegistry.findActor(((Integer) payload).intValue());
                            if (actor != null) {
                                actor.drawEffects(graphicsCopy, x, y, cellCopy.param == 1);
                            }
                            break;

                        case 9:
                            if (cellCopy.param == 0x60) {
                                // Single-digit numbers drawn with param 0x60 are shifted 3 pixels
                                // right.
                                if (((Integer) payload).intValue() >= 10) {
                                    FontUtils.drawNumber(graphicsCopy, ((Integer) payload).intValue(), x, y, cellCopy.param, false);
                                } else {
                                    FontUtils.drawNumber(graphicsCopy, ((Integer) payload).intValue(), x + 3, y, cellCopy.param, false);
                                }
                            } else {
                                FontUtils.drawNumber(graphicsCopy, ((Integer) payload).intValue(), x, y, cellCopy.param, false);
                            }
                            break;

                        case 10:
                            Npc actor10 = (Npc) ActorRegistry.findActor(((Integer) payload).intValue());
                            if (actor10 != null) {
                                actor10.drawSpriteClipped(graphicsCopy, x, y, cellCopy.param == 1);
                            }
                            break;

                        case 11:
                            boolean centered = c.attrs[4] != 0;
                            String[] lines11 = (String[]) payload;
                            int offsetY = 0;
                            for (int idx11 = 0; idx11 < lines11.length; idx11++) {
                                FontUtils.drawWrappedText(
                                        graphicsCopy,
                                        lines11[idx11],
                                        x,
                                        y + offsetY,
                                        c.attrs[2],
                                        c.attrs[3],
                                        centered,
                                        cellCopy.param
                                );
                                offsetY += FontUtils.fontHeight;
                            }
                            break;

                        case 12:
                            FontUtils.drawTileRow(
                                    graphicsCopy, x, y,
                                    cellCopy.param & 0xFFFF,
                                    (AnimatedSprite) payload,
                                    cellCopy.param >> 16,
                                    cellCopy.transform
                            );
                            break;

                        case 13:
                            FontUtils.drawTileColumn(
                                    graphicsCopy, x, y,
                                    cellCopy.param & 0xFFFF,
                                    (AnimatedSprite) payload,
                                    cellCopy.param >> 16,
                                    cellCopy.transform
                            );
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (current.fadeDuration > 0) {
                // The shade slides down over the fadeDuration milliseconds and is then cleared;
                // the selection marker and the clip reset below still run on the pass it ends.
                int elapsed = (int) (System.currentTimeMillis() - current.fadeStart);
                if (elapsed >= current.fadeDuration - current.fadeOffset) {
                    current.fadeDuration = 0;
                    current.fadeOffset = 0;
                } else {
                    // For example, with height 100, fadeDuration 1000, offset 0 and 250 ms elapsed,
                    // value is 25, so the top 25 pixels are uncovered.
                    int value = (elapsed + current.fadeOffset) * current.height / current.fadeDuration;
                    FontUtils.fillArgbRect(graphics, 0x88000000, current.x, current.y + value, current.width, current.height - value);
                }
            }

            ActionHandler handler = (ActionHandler) GameMidlet.instance.getScene();
            if (handler.items.ownerId == current.id) {
                handler.items.owner.draw(
                        graphics,
                        current.x + current.width / 2 - 4,
                        current.y + current.height / 2
                );
            }

            graphics.setClip(0, 0, Colors.screenWidth, Colors.screenHeight);
        }
    }

    /**
     * Appends the effect, enables it and then selection-sorts the whole list by ascending layer.
     * This costs O(n²) per insertion, and indexOf finds the first equal element.
     */
    public static void show(ActorData data) {
        effects.addElement(data);
        data.enabled = true;

        for (int i = 0; i < effects.size(); i++) {
            ActorData bestYData = (ActorData) effects.elementAt(i);
            for (int j = i; j < effects.size(); j++) {
                ActorData currentData = (ActorData) effects.elementAt(j);
                if (currentData.layer < bestYData.layer) {
                    bestYData = currentData;
                }
            }

            int index = effects.indexOf(bestYData);
            if (index > i) {
                effects.removeElementAt(index);
                effects.insertElementAt(bestYData, i);
            }
        }
    }

    public static void clear() {
        effects.removeAllElements();
    }

    public static void hide(ActorData data) {
        effects.removeElement(data);
    }

    /**
     * Steps i back after each removal, so the element that shifts into the freed index is checked.
     */
    public static void remove(int id) {
        for (int i = 0; i < effects.size(); i++) {
            ActorData data = (ActorData) effects.elementAt(i);
            if (data.id == id) {
                effects.removeElementAt(i--);
            }
        }
    }

    public static ActorData get(int id) {
        for (int i = 0; i < effects.size(); i++) {
            ActorData data = (ActorData) effects.elementAt(i);
            if (data.id == id) {
                return data;
            }
        }
        return null;
    }

    /**
     * When all is true, ids is ignored and may be null.
     */
    public static void setEnabled(int[] ids, boolean enabled, boolean all) {
        for (int i = 0; i < effects.size(); i++) {
            ActorData data = (ActorData) effects.elementAt(i);
            if (all) {
                if (enabled) {
                    data.enabled = true;
                } else {
                    data.enabled = false;
                }
            } else {
                for (int j = 0; j < ids.length; j++) {
                    if (data.id == ids[j]) {
                        if (enabled) {
                            data.enabled = true;
                        } else {
                            data.enabled = false;
                        }
                    }
                }
            }
        }
    }

    public final void setOwner(Drawable drawable, int id) {
        owner = drawable;
        ownerId = id;
    }

    public final int getOwnerId() {
        return ownerId;
    }
}
