/**
 * Holds an animation's id-tagged marker points and its list of draw commands, both parsed from a
 * binary stream by load and replayed by paint. Each command is an int array whose slot 0 is its
 * kind, and load fills the other slots in the same layout that paint reads back. Image and
 * nested-player commands keep only indices from Draw registration, which paint resolves through
 * Draw again at draw time. A cache buffer sized from the source frame data is created on demand
 * and can be dropped separately from drawing.
 */
public final class Animation {
    private Point3[] markers;
    private int[][] drawCommands;
    private ImageBuffer cacheBuffer;
    private FrameData source;
    /**
     * Shared empty arrays stand in for absent markers or commands, so loops simply run zero times.
     */
    private static final Point3[] NO_MARKERS = new Point3[0];
    private static final int[][] EMPTY_DATA = new int[0][];
    /**
     * Out-parameter for Draw.registerImage, shared by every instance; load copies it out right
     * after each call.
     */
    private static int[] scratch = new int[2];

    /**
     * In compact mode both arrays start empty, so queries work before load; otherwise they stay
     * null, and paint, findMarker and hasNestedPlayer need load to have run first.
     */
    public Animation(boolean compact, FrameData source) {
        if (compact) {
            markers = NO_MARKERS;
            drawCommands = EMPTY_DATA;
        }
        this.source = source;
    }

    /**
     * Fields are read in a fixed order that must match the stream layout; compact selects
     * byte-sized fields instead of shorts, and flag is only passed on to Draw registration.
     */
    public final void load(DataStream stream, boolean compact, boolean flag) {
        int markerCount, j;
        if (compact) {
            // Two leading header values are read only to advance the stream.
            stream.readUnsignedByte();
            stream.readUnsignedByte();
        } else {
            stream.readShort();
            stream.readShort();
        }
        if ((markerCount = stream.readUnsignedByte()) == 0) {
            markers = NO_MARKERS;
        } else {
            markers = new Point3[markerCount];
            int markerId = 0;
            // Each marker record is an id, two skipped values and a position; the id goes into the
            // point's z, which findMarker matches on.
            for (j = 0; j < markerCount; j++) {
                markerId = stream.readUnsignedByte();
                int px, py;
                if (compact) {
                    stream.readByte();
                    stream.readByte();
                    // Compact positions are unsigned, 0 to 255, while the full form allows
                    // negative shorts.
                    px = stream.readUnsignedByte();
                    py = stream.readUnsignedByte();
                } else {
                    stream.readShort();
                    stream.readShort();
                    px = stream.readShort();
                    py = stream.readShort();
                }
                markers[j] = new Point3(px, py, markerId);
            }
        }
        short commandCount;
        if ((commandCount = stream.readShort()) == 0) {
            drawCommands = EMPTY_DATA;
        } else {
            drawCommands = new int[commandCount][];
        }
        // Kind 1 is an image, 9 a sequence player, the rest are colored shapes.
        for (int k = 0; k < commandCount; k++) {
            int[] data = null;
            int kind;
            if ((kind = stream.readUnsignedByte()) == 1) {
                data = new int[5];
                if (compact) {
                    data[1] = stream.readByte();
                    data[2] = stream.readByte();
                } else {
                    data[1] = stream.readShort();
                    data[2] = stream.readShort();
                }
                // The packed byte gives a low nibble and a high nibble plus one, e.g. 0x52 gives 2
                // and 6; Draw writes the image index and flip bits into scratch, copied out here
                // before the next image overwrites them.
                int packed = stream.readUnsignedByte();
                Draw.registerImage(stream.readInt(), stream.readUnsignedByte(), packed & 15, (packed >> 4) + 1, flag, scratch);
                data[3] = scratch[0];
                data[4] = scratch[1];
            } else if (kind == 9) {
                data = new int[5];
                if (compact) {
                    data[1] = stream.readByte();
                    data[2] = stream.readByte();
                } else {
                    data[1] = stream.readShort();
                    data[2] = stream.readShort();
                }
                // One byte is skipped, and slot 3 stays zero for players.
                stream.readUnsignedByte();
                data[4] = Draw.registerNested(stream.readInt(), flag);
            } else {
                // Shapes keep color in slot 1 and four values in slots 2 to 5; in compact form
                // only kind 4 reads the last pair signed, the others read it unsigned.
                int color = stream.readInt();
                data = new int[6];
                if (compact) {
                    data[2] = stream.readByte();
                    data[3] = stream.readByte();
                    if (kind == 4) {
                        data[4] = stream.readByte();
                        data[5] = stream.readByte();
                    } else {
                        data[4] = stream.readUnsignedByte();
                        data[5] = stream.readUnsignedByte();
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        data[i + 2] = stream.readShort();
                    }
                }
                data[1] = color;
            }
            data[0] = kind;
            drawCommands[k] = data;
        }
    }

    /**
     * Draws each command relative to (offsetX, offsetY) by moving the renderer origin, then
     * restores the caller's origin; time only drives nested players.
     */
    public final void paint(int offsetX, int offsetY, int time) {
        Graphics2 g2 = Device.getRenderer();
        int ox = g2.getOriginX();
        int oy = g2.getOriginY();
        g2.setOrigin(offsetX, offsetY);
        for (int i = 0, count = drawCommands.length; i < count; i++) {
            int[] data = drawCommands[i];
            int kind = data[0];
            if (kind == 1) {
                int px = data[1];
                int py = data[2];
                int imageIdx = data[3];
                ImageBuffer img = Draw.getImageBuffer(imageIdx);
                // Only bits 1 and 2 of the stored flags reach drawBuffer; any other bits are
                // dropped.
                int dirflags = data[4];
                int flags = 0;
                if ((dirflags & 1) != 0) {
                    flags |= 1;
                }
                if ((dirflags & 2) != 0) {
                    flags |= 2;
                }
                g2.drawBuffer(img, px, py, flags, 20);
            } else if (kind == 9) {
                // The offset is added to the stored position before both the clip test and
                // renderAt.
                int px = data[1] + offsetX;
                int py = data[2] + offsetY;
                int animIdx = data[4];
                SequencePlayer player = Draw.getSequencePlayer(animIdx);
                FrameData sequence = player.getSequence();
                // The player is advanced and drawn only if its box overlaps the clip, e.g. px 100,
                // getX 10, width 40 spans 90 to 130 and is skipped when the clip ends at x 90.
                if (px - sequence.getX() + sequence.getWidth() > g2.getClipX() &&
                    py - sequence.getY() + sequence.getHeight() > g2.getClipY() &&
                    px - sequence.getX() < g2.getClipX() + g2.getClipWidth() &&
                    py - sequence.getY() < g2.getClipY() + g2.getClipHeight()) {
                    player.advanceTo(time);
                    player.renderAt(px, py);
                }
            } else {
                g2.setColor(data[1]);
                // Kinds other than 2, 3 and 4 set the color but draw nothing.
                if (kind == 4) {
                    g2.drawLine(data[2], data[3], data[4], data[5]);
                } else if (kind == 3) {
                    g2.drawRect(data[2], data[3], data[4], data[5]);
                } else if (kind == 2) {
                    g2.fillRect(data[2], data[3], data[4], data[5]);
                }
            }
        }
        g2.setOrigin(ox, oy);
    }

    /**
     * Scans from the end, so with repeated ids the last loaded marker wins; returns null when none
     * matches.
     */
    public final Point3 findMarker(int id) {
        int index = markers.length;
        while (--index >= 0) {
            if (markers[index].z == id) {
                return markers[index];
            }
        }
        return null;
    }

    public final int[][] getCommands() {
        return drawCommands;
    }

    /**
     * Allocated on first call from the source's buffer size and reused until dropCacheBuffer
     * clears it.
     */
    public final ImageBuffer getCacheBuffer() {
        if (cacheBuffer == null) {
            int w = source.getBufferWidth();
            int h = source.getBufferHeight();
            cacheBuffer = new ImageBuffer(w, h);
        }
        return cacheBuffer;
    }

    public final boolean hasNestedPlayer() {
        int[][] data = drawCommands;
        int len = data.length;
        while (--len >= 0) {
            if (data[len][0] == 9) return true;
        }
        return false;
    }

    public final void dropCacheBuffer() {
        if (cacheBuffer != null) {
            cacheBuffer = null;
        }
    }
}
