/*
 * Keeps a static, layer-sorted list of ActorData panels, updates them each pass and draws their
 * cells. update walks the list backwards, moving enabled panels of a layer range by jitter offsets
 * or a direction step, reading key input and calling script handlers through the scene session's
 * vm. drawLayer paints each panel's cells clipped to its box, then an optional fade shade and the
 * scene's marker owner. show adds a panel and re-sorts by layer, while hide, remove and setEnabled
 * change membership and visibility. The instance fields name an owner Drawable that update ticks
 * while a panel with ownerId is in the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Panels {
    /**
     * Shared by every instance and all static methods; show keeps it in ascending layer order, so
     * drawLayer paints lower layers first and higher ones over them.
     */
    private static Vector effects = new Vector(); // Vector of ActorData

    Drawable owner = null;
    int ownerId = -1;

    /**
     * Script function indexes for update: moveHandlerId gets the panel id and key command, and
     * tickHandlerId gets the panel id when its countdown expires.
     */
    public static int moveHandlerId;
    public static int tickHandlerId;

    public final void update(final int minLayer, final int maxLayer) {
        // ownerFound is set before any filtering, so a panel with ownerId that is disabled, frozen
        // or out of range still causes owner.tick.
        boolean ownerFound = false;
        // Walks from the end, so removals by the script handlers called below do not shift panels
        // not yet visited.
        for (int i = effects.size() - 1; i >= 0; i--) {
            ActorData effect = (ActorData) effects.elementAt(i);
            if (effect.id == ownerId) {
                ownerFound = true;
            }

            // attrs[0] is tested against a half-open range, so an effect whose attrs[0] equals
            // maxLayer is skipped.
            if (effect.attrs[0] < minLayer || effect.attrs[0] >= maxLayer) {
                continue;
            }

            if (!effect.enabled) {
                continue;
            }

            // While commands are pending, effects whose attrs[0] is below the menu layer are
            // frozen, with no movement, key handling or tick.
            if (CommandRunner.activeCount > 0 && effect.attrs[0] < Settings.menuLayer) {
                continue;
            }

            // Multi-cell effects move each movable cell, while single-cell effects move the whole
            // effect by its x and y origin.
            if (effect.hasMultipleCells) {
                int count = effect.items.size();
                for (int cellIndex = 0; cellIndex < count; cellIndex++) {
                    PanelItem element = (PanelItem) effect.items.elementAt(cellIndex);
                    if (element.movable) {
                        if (effect.idleJitterOffsets != null) {
                            // every movable cell takes the same pair; the index advances after the loop
                            if (effect.idleJitterIndex < effect.idleJitterOffsets.length / 2) {
                                // Offsets are stored as x,y pairs and subtracted; pair n sits at
                                // indexes 2n and 2n+1.
                                element.x -= effect.idleJitterOffsets[effect.idleJitterIndex << 1];
                                element.y -= effect.idleJitterOffsets[(effect.idleJitterIndex << 1) + 1];
                            }
                        } else if (effect.moveDirection != -1) {
                            // moveDirection 0 moves down, 1 right, 2 left and 3 up, with y growing
                            // downward; -1 means no motion.
                            switch (effect.moveDirection) {
                                case 0:
                                    element.y += effect.moveStep;
                                    break;
                                case 1:
                                    element.x += effect.moveStep;
                                    break;
                                case 2:
                                    element.x -= effect.moveStep;
                                    break;
                                case 3:
                                    element.y -= effect.moveStep;
                                    break;
                            }
                        }
                    }
                }
                // The post-increment compares the old index, so one idle pass follows the last
                // pair. With 4 values (2 pairs), pass one uses index 0 and pass two index 1; on
                // pass three index 2 moves nothing, 2 >= 2 holds and the offsets are cleared.
                if (effect.idleJitterOffsets != null
                        && effect.idleJitterIndex++ >= effect.idleJitterOffsets.length / 2) {
                    effect.idleJitterOffsets = null;
                }
            } else {
                // One pair per pass moves the panel origin; as in the multi-cell path, the pass
                // after the last pair only clears the offsets.
                if (effect.idleJitterOffsets != null) {
                    if (effect.idleJitterIndex < effect.idleJitterOffsets.length / 2) {
                        effect.x -= effect.idleJitterOffsets[effect.idleJitterIndex << 1];
                        effect.y -= effect.idleJitterOffsets[(effect.idleJitterIndex << 1) + 1];
                        effect.idleJitterIndex++;
                    } else {
                        effect.idleJitterOffsets = null;
                    }
                } else if (effect.moveDirection != -1) {
                    switch (effect.moveDirection) {
                        case 0:
                            effect.y += effect.moveStep;
                            break;
                        case 1:
                            effect.x += effect.moveStep;
                            break;
                        case 2:
                            effect.x -= effect.moveStep;
                            break;
                        case 3:
                            effect.y -= effect.moveStep;
                            break;
                    }
                }
            }

            // a fired key command skips the tick countdown for this pass
            boolean handled = false;
            // effectKeyCommand >= 0 names a key; if consumePress reports it, the move handler gets
            // the panel id and that key.
            if (effect.effectKeyCommand >= 0) {
                if (InputState.consumePress(effect.effectKeyCommand, effect.effectKeyNontapped)) {
                    Session session = GameMidlet.instance.getScene().session;
                    session.vm.callIndex(moveHandlerId, new int[]{effect.id, effect.effectKeyCommand});
                    handled = true;
                }
            } else if (effect.effectKeyCommand == -2) {
                if (InputState.pressedBits == 0L || InputState.releasedBits != 0L) {
                    InputState.clearAll();
                }
            } else if (effect.effectKeyCommand == -3 && InputState.hasPressed()) {
                Session session = GameMidlet.instance.getScene().session;
                session.vm.callIndex(moveHandlerId, new int[]{effect.id, effect.effectKeyCommand});
                handled = true;
            } else if (effect.effectKeyCommand == -4 && InputState.hasPressed()) {
                if (InputState.pressedBits == 0L || InputState.releasedBits != 0L) {
                    InputState.clearAll();
                }
                Session session = GameMidlet.instance.getScene().session;
                session.vm.callIndex(moveHandlerId, new int[]{effect.id, effect.effectKeyCommand});
                handled = true;
            }

            // A negative effectKeyCountdownReset turns the timer off. The countdown counts passes
            // that reach this point without a fired key handler; with reset 3, the tick handler
            // runs on every third such pass, and with reset 0 on every one.
            if (!handled && effect.effectKeyCountdownReset >= 0) {
                effect.effectKeyCountdown += 1L;
                if (effect.effectKeyCountdown >= effect.effectKeyCountdownReset) {
                    Session session = GameMidlet.instance.getScene().session;
                    session.vm.callIndex(tickHandlerId, new int[]{effect.id});
                    effect.effectKeyCountdown = 0L;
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
     * Panels with no items are skipped before any clip is set, so they leave the clip untouched.
     */
    public static void drawLayer(Graphics graphics, int minLayer, int maxLayer) {
        for (int i = 0; i < effects.size(); i++) {
            ActorData effect = (ActorData) effects.elementAt(i);

            if (effect.attrs[0] < minLayer || effect.attrs[0] >= maxLayer) {
                continue;
            }

            if (!effect.enabled) {
                continue;
            }

            if (effect.items.size() == 0) {
                continue;
            }

            // Negative origins are clamped to 0, while width and height are kept as they are.
            graphics.setClip(
                    effect.x > 0 ? effect.x : 0,
                    effect.y > 0 ? effect.y : 0,
                    effect.width,
                    effect.height
            );

            int count = effect.items.size();

            for (int j = 0; j < count; j++) {
                PanelItem cell = (PanelItem) effect.items.elementAt(j);
                // Each cell is drawn in its own try, so a bad cast or a failing draw loses only
                // that cell; its stack trace is printed and the loop goes on.
                try {
                    Object payload = cell.content;
                    // Cell coordinates are relative to the panel origin.
                    int x = effect.x + cell.x;
                    int y = effect.y + cell.y;

                    switch (cell.kind) {
                        case 0:
                            // attrs[4] selects the boolean argument, the one case 11 names
                            // centered; attrs[2] and attrs[3] are passed through unchanged.
                            if (effect.attrs[4] != 0) {
                                FontUtils.drawWrappedText(
                                        graphics,
                                        (String) payload,
                                        x,
                                        y,
                                        effect.attrs[2],
                                        effect.attrs[3],
                                        true,
                                        cell.param
                                );
                                break;
                            }
                            FontUtils.drawWrappedText(
                                    graphics,
                                    (String) payload,
                                    x,
                                    y,
                                    effect.attrs[2],
                                    effect.attrs[3],
                                    false,
                                    cell.param
                            );
                            break;

                        case 1:
                            graphics.drawImage((Image) payload, x, y, cell.param);
                            break;

                        case 2:
                            // For cases 2, 12 and 13, param packs a frame index in the low 16 bits
                            // and an anchor in the high bits. A negative param hides the sprite.
                            if (cell.param >= 0) {
                                ((AnimatedSprite) payload)
                                        .drawAnchored(graphics, cell.param & 0xFFFF, x, y, cell.param >> 16);
                            }
                            break;

                        case 3:
                            // Drawable cells are ticked right after being drawn, so they advance
                            // once for each drawLayer call that reaches them.
                            Drawable drawable = (Drawable) payload;
                            drawable.draw(graphics, x, y);
                            drawable.tick();
                            break;

                        case 4:
                            // The payload is {x1, y1, x2, y2} relative to the cell position, and
                            // param is the RGB colour.
                            int[] line = (int[]) payload;
                            graphics.setColor(cell.param);
                            graphics.drawLine(line[0] + x, line[1] + y, line[2] + x, line[3] + y);
                            break;

                        case 5:
                            // The payload holds {width, height}, drawn as an outline in the RGB
                            // colour param.
                            int[] rectSize = (int[]) payload;
                            graphics.setColor(cell.param);
                            graphics.drawRect(x, y, rectSize[0], rectSize[1]);
                            break;

                        case 6:
                            int[] fillSize = (int[]) payload;
                            graphics.setColor(cell.param);
                            graphics.fillRect(x, y, fillSize[0], fillSize[1]);
                            break;

                        case 7:
                            int[] argbFillSize = (int[]) payload;
                            // Here param goes to fillArgbRect as its colour, the same way the fade
                            // shade passes 0x88000000 below.
                            FontUtils.fillArgbRect(graphics, cell.param, x, y, argbFillSize[0], argbFillSize[1]);
                            break;

                        case 8:
                            // The payload is an actor id; a missing actor draws nothing, and a
                            // param of 1 passes true.
                            Npc actor = (Npc) ActorRegistry.findActor(((Integer) payload).intValue());
                            if (actor != null) {
                                actor.drawEffects(graphics, x, y, cell.param == 1);
                            }
                            break;

                        case 9:
                            if (cell.param == 0x60) {
                                // Single-digit numbers drawn with param 0x60 are shifted 3 pixels
                                // right.
                                if (((Integer) payload).intValue() >= 10) {
                                    FontUtils.drawNumber(graphics, ((Integer) payload).intValue(), x, y, cell.param, false);
                                } else {
                                    FontUtils.drawNumber(graphics, ((Integer) payload).intValue(), x + 3, y, cell.param, false);
                                }
                            } else {
                                FontUtils.drawNumber(graphics, ((Integer) payload).intValue(), x, y, cell.param, false);
                            }
                            break;

                        case 10:
                            Npc npc = (Npc) ActorRegistry.findActor(((Integer) payload).intValue());
                            if (npc != null) {
                                npc.drawSpriteClipped(graphics, x, y, cell.param == 1);
                            }
                            break;

                        case 11:
                            boolean centered = effect.attrs[4] != 0;
                            String[] lines = (String[]) payload;
                            int offsetY = 0;
                            // Each string starts FontUtils.fontHeight below the start of the
                            // previous one.
                            for (int k = 0; k < lines.length; k++) {
                                FontUtils.drawWrappedText(
                                        graphics,
                                        lines[k],
                                        x,
                                        y + offsetY,
                                        effect.attrs[2],
                                        effect.attrs[3],
                                        centered,
                                        cell.param
                                );
                                offsetY += FontUtils.fontHeight;
                            }
                            break;

                        case 12:
                            // As in case 2, param is split into low and high 16 bits, but there is
                            // no negative check, and cell.transform is passed too.
                            FontUtils.drawTileRow(
                                    graphics, x, y,
                                    cell.param & 0xFFFF,
                                    (AnimatedSprite) payload,
                                    cell.param >> 16,
                                    cell.transform
                            );
                            break;

                        case 13:
                            FontUtils.drawTileColumn(
                                    graphics, x, y,
                                    cell.param & 0xFFFF,
                                    (AnimatedSprite) payload,
                                    cell.param >> 16,
                                    cell.transform
                            );
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (effect.fadeDuration > 0) {
                // The shade slides down over the fadeDuration milliseconds and is then cleared;
                // the selection marker and the clip reset below still run on the pass it ends.
                int elapsed = (int) (System.currentTimeMillis() - effect.fadeStart);
                // fadeOffset cuts the run short and starts the shade further down: with offset 200
                // and duration 1000, the shade starts 20% uncovered and clears after 800 ms.
                if (elapsed >= effect.fadeDuration - effect.fadeOffset) {
                    effect.fadeDuration = 0;
                    effect.fadeOffset = 0;
                } else {
                    // For example, with height 100, fadeDuration 1000, offset 0 and 250 ms elapsed,
                    // value is 25, so the top 25 pixels are uncovered.
                    int value = (elapsed + effect.fadeOffset) * effect.height / effect.fadeDuration;
                    FontUtils.fillArgbRect(graphics, 0x88000000, effect.x, effect.y + value, effect.width, effect.height - value);
                }
            }

            // The scene is cast to ActionHandler, and its marker owner is drawn 4 pixels left of
            // this panel's centre, inside the panel's clip.
            ActionHandler handler = (ActionHandler) GameMidlet.instance.getScene();
            if (handler.items.ownerId == effect.id) {
                handler.items.owner.draw(
                        graphics,
                        effect.x + effect.width / 2 - 4,
                        effect.y + effect.height / 2
                );
            }

            // Restores a full-screen clip before the next panel sets its own.
            graphics.setClip(0, 0, Colors.screenWidth, Colors.screenHeight);
        }
    }

    /**
     * Appends and enables the panel, then sorts by the layer field, which is separate from the
     * attrs[0] range that update and drawLayer test.
     */
    public static void show(ActorData data) {
        effects.addElement(data);
        data.enabled = true;

        // Selection sort: position i takes the lowest layer among i to the end. The strict < keeps
        // the first of equal layers, so equal layers keep insertion order and a new panel goes
        // after older ones of its layer.
        for (int i = 0; i < effects.size(); i++) {
            ActorData lowest = (ActorData) effects.elementAt(i);
            for (int j = i; j < effects.size(); j++) {
                ActorData currentData = (ActorData) effects.elementAt(j);
                if (currentData.layer < lowest.layer) {
                    lowest = currentData;
                }
            }

            int index = effects.indexOf(lowest);
            if (index > i) {
                effects.removeElementAt(index);
                effects.insertElementAt(lowest, i);
            }
        }
    }

    public static void clear() {
        effects.removeAllElements();
    }

    public static void hide(ActorData data) {
        // Removes only the first entry equal to data and leaves its enabled flag as it is.
        effects.removeElement(data);
    }

    /**
     * Steps i back after each removal, so the element that shifts into the freed index is checked.
     */
    public static void remove(int id) {
        // Removes every panel with the id, not just the first.
        for (int i = 0; i < effects.size(); i++) {
            ActorData data = (ActorData) effects.elementAt(i);
            if (data.id == id) {
                effects.removeElementAt(i--);
            }
        }
    }

    public static ActorData get(int id) {
        // Returns the first panel with the id in layer order, or null.
        for (int i = 0; i < effects.size(); i++) {
            ActorData data = (ActorData) effects.elementAt(i);
            if (data.id == id) {
                return data;
            }
        }
        return null;
    }

    public static void setEnabled(int[] ids, boolean enabled, boolean all) {
        // When all is true, ids is never read; otherwise only panels whose id appears in ids
        // change, and the rest keep their state.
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
        // update ticks this drawable only on passes where a panel with this id is in the list.
        owner = drawable;
        ownerId = id;
    }

    public final int getOwnerId() {
        return ownerId;
    }
}
