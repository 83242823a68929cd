/*
 * Loads a packed byte script of numbered slots and steps through it, tracking a current state, an
 * optional stack of slots and a recorded player state per base slot. The constructor parses the
 * header tables once. Slots below count are base slots, the next secondCount hold variable-length
 * value lists and the last thirdCount hold value pairs. applyStep interprets step codes by jumping
 * to offsets, popping the stack or following links, and hands each non-negative step to
 * DCWall3D.handleStep. loadImages is a static helper that decodes an image table from any byte
 * array.
 */
import javax.microedition.lcdui.Image;

public final class SpriteSequence
{
    /**
     * Passed on unchanged to DCWall3D.handleStep with every non-negative step.
     */
    Object[]               args;
    byte[]                 data;
    /**
     * Target state per step number; an entry read from bytes FF FF becomes -1, meaning the step
     * has no target.
     */
    private short[]        offsets;
    /**
     * Byte offset into data for each slot; slots are numbered consecutively across the three
     * groups, so a slot number indexes it directly.
     */
    short[]                indices;
    byte[]                 flags;
    /**
     * -1 means no slot, which isBaseIndex rejects.
     */
    int                    currentSlot     = -1;
    int                    currentState    = -1;
    Actor                  player;
    short[]                links;
    short[]                pairs;
    Actor[]                sprites;
    short[][]              frameA;
    short[][]              frameB;
    short[][]              frameC;
    int                    count;
    int                    baseIndex;
    int                    secondCount;
    int                    totalBase;
    boolean                active;
    /**
     * When stacked is set, each jump pushes the current slot, and step -3 pops back.
     */
    boolean                stacked;
    short[]                stack;
    int                    stackTop;
    boolean                done;
    int                    total;
    int                    completed;
    int                    frameTotal;
    int                    frameDone;
    boolean                ready;
    short[]                order;
    byte[]                 states;
    static int             counter;
    
    final boolean isBaseIndex(int slot)
    {
            return slot >= 0 && slot < count;
    }
        
    public SpriteSequence(int index, Object[] args)
    {
        load(index, args);
    }    

    /**
     * Layout: byte 0 is the offset count and byte 1 is skipped. Then come big-endian offsets, one
     * skipped byte, the three slot counts, one flag byte per slot, a two-byte big-endian index per
     * slot, and the starting state. With counts 2, 1 and 1 that is 4 flag bytes and 8 index bytes.
     */
    private void load(int index, Object[] args)
    {
        this.args = args;
        byte[] bytes = Device.loadData(index);
        data = bytes;
        int offsetCount = bytes[0] & 255;
        int p = 2;
        offsets = new short[offsetCount];
        for(int i = 0; i < offsetCount; i++)
            offsets[i] = (short)((bytes[p++] & 255) << 8 | bytes[p++] & 255);
        p++;
        count = bytes[p++] & 255;
        baseIndex = count;
        secondCount = bytes[p++] & 255;
        totalBase = baseIndex + secondCount;
        int thirdCount = bytes[p++] & 255;
        int entries = count + secondCount + thirdCount;
        flags = new byte[entries];
        for(int i = 0; i < entries; i++)
            flags[i] = bytes[p++];
        indices = new short[entries];
        for(int i = 0; i < entries; i++)
            indices[i] = (short)((bytes[p++] & 255) << 8 | bytes[p++] & 255);
        // Read without advancing p, since nothing after it is parsed here.
        currentState = bytes[p] & 255;
        sprites = new Actor[count];
        frameA = new short[count][];
        frameB = new short[secondCount][];
        frameC = new short[thirdCount][];
        states = new byte[count];
        // Numbering continues from count: with count 3 and secondCount 2, the list slots are 3 and
        // 4 and the pair slots start at 5.
        int slot = count;
        for(int i = 0; i < secondCount; i++, slot++)
            readFrameB(slot);
        for(int i = 0; i < thirdCount; i++, slot++)
            readFrameC(slot);
        // One stack entry per slot.
        stack = new short[count + thirdCount + secondCount];
        stackTop = 0;
        stacked = false;
    }
    
    /**
     * Reads total entries of five bytes each, a big-endian id and a kind, and returns pos advanced
     * by 5 * total. Results go into element 0 of both arrays, which are cleared first and stay
     * null if every id is -1. If any entry has kind 2 or 3, the whole id list becomes one
     * ImageSet. Otherwise each entry gets an image by kind: 0 from Device, 1 from Draw, and null
     * for any other kind.
     */
    static int loadImages(byte[] data, int pos, int total, Image[][] images, ImageSet[] imageSets)
    {
        images[0] = null;
        imageSets[0] = null;
        
        int[] ids = new int[total];
        byte[] kinds = new byte[total];
        boolean hasNonImageEntries = false;
        boolean hasValidEntries = false;
        
        for(int i = 0; i < total; i++)
        {
            int id = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
            ids[i] = id;
            hasValidEntries |= id != -1;
            
            byte kind = data[pos++];
            kinds[i] = kind;
            
            hasNonImageEntries |= kind == 2 || kind == 3;
        }
        
        if(hasValidEntries)
        {
            if(hasNonImageEntries)
                imageSets[0] = new ImageSet(Draw.loadImageSet(ids, false));
            else
            {
                images[0] = new Image[total];
                
                for(int i = 0; i < total; i++)
                {
                    Image img = null;
                    int kind = kinds[i];
                    
                    if(kind == 0)
                        img = Device.getImage(ids[i]);
                    else if(kind == 1)
                        img = Draw.getImage(ids[i]);
                    
                    images[0][i] = img;
                }
            }
        }
        
        return pos;
    }

    final void readFrameB(int slot)
    {
        byte[] d = data;
        // Equals indices[slot], since baseIndex is count. The entry is a length byte followed by
        // that many values, with 255 read as -1.
        int p = indices[count + (slot - baseIndex)];

        short[] values = new short[d[p++] & 255];
        for(int f = 0; f < values.length; f++)
        {
            values[f] = (short)(d[p++] & 255);
            if(values[f] == 255) values[f] = -1;
        }
        frameB[slot - baseIndex] = values;
    }
    
    final void readFrameC(int slot)
    {
        byte[] d = data;
        // Equals indices[slot]; the entry holds exactly two values, with 255 read as -1.
        int p = indices[count + secondCount + (slot - totalBase)];

        short[] values = new short[2];
        values[0] = (short)(d[p++] & 255);
        values[1] = (short)(d[p] & 255);
        if(values[0] == 255) values[0] = -1;
        if(values[1] == 255) values[1] = -1;
        frameC[slot - totalBase] = values;
    }
    
    /**
     * Step -1 and other negatives below -3 do nothing. Step -2 reapplies the first link if there
     * is one, and -3 pops the stack and restores the state from its top. Any non-negative step
     * jumps to offsets[step] and is then passed to DCWall3D.handleStep even when that offset is
     * -1.
     */
    final void applyStep(int step)
    {
        // The top is read before the step runs, so -3 restores the entry it is popping.
        short top = -1;
     
        if(stackTop > 0)
             top = stack[stackTop - 1];
                
        if(step != -1)
        {
            if(step == -2)
            {
                if(links != null && links.length > 0)
                {
                    applyStep(links[0]);
                }
           }      
            else if(step== -3)
            {
                active = false;
                currentState = top;
                stackTop--;
            }
            else if(step >= 0)
            {
                int pc = offsets[step];
                if(pc != -1)
                {
                    active = true;
                    currentState = pc;
                    
                    if(isBaseIndex(currentSlot))
                    {
                        // Records the player's state for a base slot, with state 1 on slot 0
                        // stored as 6.
                        states[currentSlot] = (byte)player.getState();
                                
                        if(currentSlot == 0 && player.getState() == 1)
                        {
                            states[currentSlot] = 6;
                        }
                    }
                    
                    // When the jump target equals the top entry, that entry is popped instead of
                    // pushing again.
                    if(top == pc)
                    {       
                        active = false;
                        stackTop--;
                    }
                    else if(stacked)
                        stack[stackTop++] = (short)currentSlot;
                }
                DCWall3D.handleStep(args, currentSlot, step);
            }   
            
        }
    }
    
    /**
     * Does nothing for an empty slot; otherwise releases the actor and clears the reference.
     */
    final void releaseSprite(int slot)
    {
        if(sprites[slot] != null)
        {
            sprites[slot].release();
            sprites[slot] = null;
        }
    }
    
    public final int getPercent()
    {
        // Truncated integer percent, so 7 of 9 gives 77. Returns -1 until done is set, and a zero
        // total throws ArithmeticException once it is.
        return done ? completed * 100 / total : -1;
    }
}
