/*
 * Plays keyframed animation clips on a small set of textured 3D models and draws them from a fixed
 * camera. init loads each model and its packed keyframe table, then setMode picks the starting
 * clip. advance moves the shared clock and the frame pair, and render blends every model between
 * those same two frames. All state is static and shared, so every model plays the same range at
 * once. init must run before advance or render, and release drops the arrays until init runs
 * again. layoutText is separate from the animation and fills a table of word offsets.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Hud
{
        // model resource id followed by its animation resource id, for each model
        private static final int[]       resourceIds         = { 196619, 196625, 196620, 196625, 196623, 196626, 196624, 196626, 196621, 262144, 196622, 262145 };
        /**
         * Parallel arrays indexed by model: entry i pairs the mesh built from resourceIds[2*i]
         * with the keyframes read from resourceIds[2*i+1].
         */
        public static ShapeNode[]     models;
        private static ModelData[] animations;
        
        /**
         * Counts ranges finished since the last mode change; mode 5 uses it to step through its
         * sequence of ranges.
         */
        private static int        phase;
        
        /**
         * Time since the current range began, as accumulated dt divided by 1000; reset at each
         * range change and by setMode.
         */
        private static float                     animTime              = 0;
        // start and end frame of each animation range
        private static final int[]   animRanges    = {0,56,56,129+1,130,145,150,172,172,188,188,224+1,230,338+1,345,403+1,410,439};
        /**
         * mode picks what advance queues next. rangeStart/rangeEnd is the range playing and
         * nextRangeStart/nextRangeEnd the one queued after it. Ends are exclusive: the switch
         * happens once frame reaches rangeEnd, so [56,130) shows frames 56 to 129 as the current
         * frame.
         */
        public static int   mode;
           private static int  nextMode;
           private static int  rangeStart;
           private static int  rangeEnd;
           private static int  nextRangeStart;
           private static int  nextRangeEnd;
           /**
            * frame and nextFrame are the two keyframes render blends, weighted by blend, which
            * stays in [0,1).
            */
           private static int  frame;
           private static int  nextFrame;
           private static float   blend;
            /**
             * Pairs of offsets written by layoutText; 40 slots hold at most 20 pairs.
             */
            private static int[]       layoutMarks = new int[40];
        
        public static void init()
        {    
            // Two resource ids per model, so 12 ids give 6 models.
            models = new ShapeNode[resourceIds.length >> 1];
            animations = new ModelData[resourceIds.length >> 1];
            for(int i = 0; i < models.length; i++)
            {
                models[i] = new ShapeNode(resourceIds[2 * i]);
                        models[i].applyTexture(ShapeNode.loadTexture(327786, false));

                animations[i] = new ModelData();
                ModelData data = animations[i];
                int resId = resourceIds[2 * i + 1];
                // Cleared first so a read that fails before allocation leaves no table; a failure
                // partway through leaves the remaining frames as zeros.
                data.keyframeValues = null;
                try
                {
                    DataInputStream stream = Device.getResource(resId);
                    short frameCount = ModelData.readShort(stream);
                    // 10 values per frame: position (3), rotation quaternion (4), scale (3)
                    data.keyframeValues = new float[frameCount * 10];
                    for(int f = 0; f < frameCount; f++)
                    {
                        for(int v = 0; v < 3; v++)
                        {
                            // Positions are stored in tenths, so a raw 250 becomes 25.0.
                            data.keyframeValues[f * 10 + v] = ModelData.readShort(stream) / 10.0f;
                        }
                        for(int v = 3; v < 7; v++)
                            data.keyframeValues[f * 10 + v] = ModelData.readShort(stream) / 32000.0f;
                        for(int v = 7; v < 10; v++)
                            data.keyframeValues[f * 10 + v] = ModelData.readShort(stream) / 32000.0f;
                    }
                    stream.close();
                }
                catch(Throwable e)
                {
                }
                data.reset();
            }
            // Mode 0 starts with the [56,130) range and queues [130,145).
            setMode(0);        
        }
        
        public static void release()
        {
            models = null;
            animations = null;
        }
        
        public static void render(Graphics g)
        {
            Renderer3D.lookAt(30, -89, -451, -81, -66, 137, 0, -1, 0);
            
            for(int i = 0; i < models.length; i++)
            {
                models[i].setIdentity();

                // interpolate between the current and the next keyframe
                ModelData data = animations[i];
                float t = blend;
                float[] keys = data.keyframeValues;
                float inv = 1.0f - t;
                // Ten floats per keyframe, so frame 12 starts at index 120. With blend 0.25 the
                // position is 0.75 of frame 12 plus 0.25 of frame 13.
                int from = frame * 10;
                int to = nextFrame * 10;
                data.x = inv * keys[from] + t * keys[to];
                data.y = inv * keys[from + 1] + t * keys[to + 1];
                data.z = inv * keys[from + 2] + t * keys[to + 2];
                float w0 = keys[from + 3];
                float x0 = keys[from + 4];
                float y0 = keys[from + 5];
                float z0 = keys[from + 6];
                float w1 = keys[to + 3];
                float x1 = keys[to + 4];
                float y1 = keys[to + 5];
                float z1 = keys[to + 6];
                // take the shorter way between the two rotations
                if(x0 * x1 + y0 * y1 + z0 * z1 + w0 * w1 < 0)
                {
                    // A negated quaternion is the same rotation. Flipping it when the dot product
                    // is negative keeps the linear blend from turning the long way round.
                    w1 = -w1; x1 = -x1; y1 = -y1; z1 = -z1;
                }
                data.quatW = inv * w0 + t * w1;
                data.quatX = inv * x0 + t * x1;
                data.quatY = inv * y0 + t * y1;
                data.quatZ = inv * z0 + t * z1;
                float qw = data.quatW;
                float qx = data.quatX;
                float qy = data.quatY;
                float qz = data.quatZ;
                // Near-zero components are dropped only from the length used for normalising; the
                // stored components are then scaled as they are.
                if(Math.abs(qw) < 0.0001f)
                    qw = 0;
                if(Math.abs(qx) < 0.0001f)
                    qx = 0;
                if(Math.abs(qy) < 0.0001f)
                    qy = 0;
                if(Math.abs(qz) < 0.0001f)
                    qz = 0;
                // A linear blend of two unit quaternions is shorter than one, so it is rescaled to
                // unit length.
                float norm = 1.0f / (float)Math.sqrt(qw * qw + qx * qx + qy * qy + qz * qz);
                data.quatW *= norm;
                data.quatX *= norm;
                data.quatY *= norm;
                data.quatZ *= norm;
                data.scaleX = inv * keys[from + 7] + t * keys[to + 7];
                data.scaleY = inv * keys[from + 8] + t * keys[to + 8];
                data.scaleZ = inv * keys[from + 9] + t * keys[to + 9];

                // Order per model: a fixed tilt about X, then translate, rotate and scale.
                // Keyframe Y and Z are swapped throughout, and the quaternion Y is negated.
                models[i].postRotate(0.5f, 1, 0, 0);
                models[i].postTranslate(data.x, data.z, data.y);
                models[i].postRotateQuat(data.quatX, data.quatZ, -data.quatY, data.quatW);
                        
                // Keyframe scales are multiplied by 10.
                models[i].postScale(10*data.scaleX, 10*data.scaleZ, 10*data.scaleY);
                
                g.setColor(0xFFFFFFFF);
                
                models[i].renderNode();
                
            }
        }
		
		public static void advance(int dt)
		{
            // A dt of 40 adds 0.04 to the clock.
            animTime += 0.001f * dt;
            
            // A zero-length range holds one frame with no blending.
            if(rangeStart == rangeEnd)
            {
                frame = rangeStart;
                nextFrame = rangeEnd;
                blend = 0;
                return;
            }
            
            // Playback runs at 15 frames per clock unit. At 0.5 into the [56,130) range, pos is
            // 63.5, giving frame 63, nextFrame 64 and blend 0.5.
            float pos = 15.0f * animTime + rangeStart;
            
            frame = (int) pos;
            nextFrame = frame + 1;
            blend = pos - frame;
                    
            // Range finished: the queued range starts, a new range is queued by mode, phase is
            // counted, the clock resets and any pending mode is applied. Otherwise, on the last
            // frame of a range, nextFrame is pointed at the queued start so the blend leads into
            // the next range.
            if(frame >= rangeEnd)
            {
                rangeStart = nextRangeStart;
                rangeEnd = nextRangeEnd;
        		
        		switch (mode)
                {
        		case 0: 
        			// A random remainder of 0 queues [56,130) again; any other remainder queues
        			// [130,145).
        			if( (AchievementMenu.randomPositive() % 3) < 1)
                    {
        				nextRangeStart = animRanges[2];
        	            nextRangeEnd = animRanges[3];
                    }
        			else
                    {
                        
        				nextRangeStart = animRanges[4];
        	            nextRangeEnd = animRanges[5];
                    }
                    break;
                    
        		case 2:
        			// A remainder of 0 queues [188,225); otherwise [172,188).
        			if( (AchievementMenu.randomPositive() % 5) < 1)
                    {
        				nextRangeStart = animRanges[10];
        	            nextRangeEnd = animRanges[11];
                    }
        			else
                    {
                        
        				nextRangeStart = animRanges[8];
        	            nextRangeEnd = animRanges[9];
                    }
                break;
        		case 4:
        			// After setMode(4) plays [150,172) and then [345,404), this keeps [150,172)
        			// repeating.
        			nextRangeStart = animRanges[6];
	            nextRangeEnd = animRanges[7];
        			
        			break;
        		case 5:
        			// After setMode(5) the queue stays [0,56) while phase is 0. Phase 1 queues
        			// [230,339), and later phases queue [410,439). So [0,56) plays three times,
        			// then [230,339), then [410,439) repeats.
        			if ( phase == 1)	
        			{        				
        				nextRangeStart = animRanges[12];
        				nextRangeEnd = animRanges[13];
        			}
        			else if(phase > 1)	
        			{
        				nextRangeStart = animRanges[16];
        				nextRangeEnd = animRanges[17];
        			}
        			
        			break;
        		// Modes 1 and 3 keep the queue that setMode gave them, which equals the current
        		// range, so one range loops.
        		default:
        			break;
                }
              // Counted after the choice, so mode 5 sees phase 0 at its first range end.
              phase++;
                
                animTime = 0;
                if(mode != nextMode)
                {
                    mode = nextMode;
                    phase = 0;
                }
             }              
            else if(nextFrame >= rangeEnd)
                nextFrame = nextRangeStart;
        }
        
        /**
         * Sets the current and queued range for the mode and clears phase and clock. frame,
         * nextFrame and blend keep their old values until the next advance.
         */
        public static void setMode(int mode)
        {
            Hud.mode = mode;
            nextMode = mode;
            phase = 0;
            
            switch(mode)
            {
                case 0:
                    rangeStart = animRanges[2];
                    rangeEnd = animRanges[3];
                    nextRangeStart = animRanges[4];
                    nextRangeEnd = animRanges[5];
                    
                    break;
                    
                case 1:
                    rangeStart = animRanges[0];
                    rangeEnd = animRanges[1];
                    nextRangeStart = animRanges[0];
                    nextRangeEnd = animRanges[1];
                    
                    break;
                    
                case 2:
                    rangeStart = animRanges[8];
                    rangeEnd = animRanges[9];
                    nextRangeStart = animRanges[10];
                    nextRangeEnd = animRanges[11];
                    
                    break;
                    
                case 3:
                    rangeStart = animRanges[6];
                    rangeEnd = animRanges[7];
                    nextRangeStart = animRanges[6];
                    nextRangeEnd = animRanges[7];
                    
                    break;
                    
                    case 4:
                    rangeStart = animRanges[6];
                    rangeEnd = animRanges[7];
                     nextRangeStart = animRanges[14];
                    nextRangeEnd = animRanges[15];
                    
                    break;
                    
                    case 5:
                        rangeStart = animRanges[0];
                        rangeEnd = animRanges[1];
                        nextRangeStart = animRanges[0];
                        nextRangeEnd = animRanges[1];
                    
                    break;

                    default:
                    break;
            }
            animTime = 0;
        }
        
        /**
         * Splits text at spaces and the listed punctuation. For each word longer than two
         * characters, it records a pair of marks at every fifth character: (start+j)*40 and that
         * plus 80. A 12-character word gives j of 0, 5 and 10, so three pairs. The cursor restarts
         * at 0 on every call, so slots past those written keep earlier values. Empty text writes
         * nothing.
         */
        public static  void layoutText(String text)
        {
            int textLength = text.length();
        	int pos = 0;
        	int layoutCursor = 0;

        	// textLength never changes; the loop ends only through the break once pos reaches the
        	// end.
        	while (textLength != 0)
        	{
        		// length of the word up to the next separator
        		int wordLength = 0;
        		while (true)
        		{
        			char ch = text.charAt(pos);
        			// pos advances before the end check, so the last character of the text ends
        			// the scan without being counted.
        			if (++pos >= textLength)
        				break;
        			if (ch == ' ' || ch == '.' || ch == '!' || ch == '?' || ch == ';' || ch == ':' || ch == '>' || ch == '/')
        				break;
        			wordLength++;
        		}
        		
        		if (wordLength > 0)
        		{
        			// pos is one past the character that stopped the scan, and the start is taken
        			// back wordLength from there.
        			int wordStart = pos - wordLength;
        			if (wordLength > 2)
        				for (int j = 0; j < wordLength; j += 5)
        				{
        					// Needs two free slots, so writing stops at 20 pairs and later words
        					// are dropped.
        					if (layoutCursor < layoutMarks.length - 1)
        					{
                				layoutMarks[layoutCursor++] = (wordStart + j) * 40;
                				layoutMarks[layoutCursor++] = (wordStart + j) * 40 + 80;
        					}
        				}
        		}
        		
        		if (pos >= textLength)
        			break;
        	}
        }
}
