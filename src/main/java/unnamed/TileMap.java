/*
 * Sprite sheet whose frames double as weighted terrain tiles. The last four bytes per frame of the
 * buffer give each frame a tile type and a weight. buildIndex groups frame indices by type 0-9 and
 * must run before pickTile, which reads those groups. pickTile turns one of 16 transition codes
 * into a candidate type plus a paired value, then makes a weighted random choice among the frames
 * of that type.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap extends AnimatedSprite {
    private static int[][] transitions = new int[][]{{-1, 0}, {5, 0}, {5, 2}, {2, 0}, {9, 0, 5, 1}, {3, 0}, {4, 2}, {1, 0}, {9, 2, 5, 3}, {4, 0}, {8, 0, 3, 2}, {1, 2}, {7, 0, 2, 1}, {6, 0, 1, 1}, {6, 2, 1, 3}, {0, 0}};
    private short[] tileIds;
    private short[] weights;
    public int[][] indexTable;

    public TileMap(byte[] buf) throws IOException {
        super(buf);
        int total = this.getFrameCount();
        // The whole buffer goes to super. Only its trailing total*4 bytes are read here, as two
        // shorts per frame in frame order.
        ByteArrayInputStream bais = new ByteArrayInputStream(buf, buf.length - total * 4, total * 4);
        DataInputStream dis = new DataInputStream(bais);
        this.tileIds = new short[total];
        this.weights = new short[total];

        for(int i = 0; i < total; ++i) {
            this.tileIds[i] = dis.readShort();
            this.weights[i] = dis.readShort();
        }

    }

    public final void buildIndex() {
        this.indexTable = new int[10][];
        int total = this.tileIds.length;

        // Frames whose type lies outside 0-9 appear in no list.
        for(int tileType = 0; tileType < 10; ++tileType) {
            int[] list = new int[total];
            int count = 0;

            for(int i = 0; i < total; ++i) {
                if (this.tileIds[i] == tileType) {
                    list[count++] = i;
                }
            }

            this.indexTable[tileType] = new int[count];
            System.arraycopy(list, 0, this.indexTable[tileType], 0, count);
        }

    }

    public final int[] pickTile(SeedRandom rng, int tileType) {
        int first = this.pickIndex(rng, transitions[tileType][0]);
        int[] result = new int[]{first, transitions[tileType][1]};
        // The second pair is tried only when the first pool is empty (-2), not on -1. For example,
        // code 4 tries type 9 and, if it has no frames, type 5 with value 1. If the result is
        // still -2, type 0 is tried with value 0, and a final -2 becomes -1.
        if (first == -2 && transitions[tileType].length > 2) {
            first = this.pickIndex(rng, transitions[tileType][2]);
            result = new int[]{first, transitions[tileType][3]};
        }

        if (first == -2) {
            first = this.pickIndex(rng, 0);
            result = new int[]{first, 0};
        }

        if (result[0] == -2) {
            result[0] = -1;
        }

        return result;
    }

    /**
     * Returns -1 for type -1 or an all-zero-weight pool, -2 for a type with no frames, and
     * otherwise a frame index.
     */
    private int pickIndex(SeedRandom rng, int tileType) {
        if (tileType == -1) {
            return -1;
        } else {
            int[] pool = this.indexTable[tileType];
            if (pool.length == 0) {
                return -2;
            } else {
                int weightSum = 0;

                for(int i = 0; i < pool.length; ++i) {
                    // The mask reads each weight as an unsigned 16-bit value.
                    weightSum += this.weights[pool[i]] & '\uffff';
                }

                if (weightSum == 0) {
                    return -1;
                } else {
                    // Weighted random choice
                    int r = rng.nextBounded(weightSum);

                    // For weights 3, 0 and 2 the sum is 5. Draws 0-2 pick the first frame and
                    // draws 3-4 pick the third.
                    for(int i = 0; i < pool.length; ++i) {
                        r -= this.weights[pool[i]] & '\uffff';
                        // The loop stops once r drops below 0, so each tile takes as many of the
                        // values 0 to weightSum - 1 as its weight, and a weight of 0 takes none.
                        if (r < 0) {
                            return pool[i];
                        }
                    }

                    return -1;
                }
            }
        }
    }
}
