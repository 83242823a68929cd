/*
 * Builds M3G geometry and draws it: each build method fills a VertexBuffer, a TriangleStripArray
 * and an Appearance from quads, a ring, a disc, a box, raw float arrays or a binary mesh resource
 * read through Device.loadData. The short vertices and texCoords arrays stay on the node so
 * setScroll can re-upload shifted texture coordinates. One CompositingMode per node is reused by
 * every appearance setter, so those calls change each other's state. A build method must run
 * before renderNode, setColor, applyTexture or the culling and depth setters, since those use
 * vertexBuffer and appearance. renderNode draws with Renderer3D's Graphics3D, either with the
 * node's own transform or with the renderer's orientation placed at the node's position.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class ShapeNode
{

	/**
	 * Creates only the transforms and compositing state; no geometry exists until a build method
	 * is called.
	 */
	public ShapeNode()
	{
		transform = new Transform();
		renderTransform = new Transform();
		compositingMode = new CompositingMode();
	}

	/**
	 * Loads and builds the mesh resource straight away, so the node can be rendered as soon as it
	 * is constructed.
	 */
	public ShapeNode( int meshID )
	{
		transform = new Transform();
		renderTransform = new Transform();
		compositingMode = new CompositingMode();

		loadMesh( meshID );
	}

	// reads a little-endian int from the loaded mesh data
	private static int readInt()
	{
		// Each byte is masked with 0xFF before shifting so a byte above 127 is not sign-extended;
		// bytes 0x2C 0x01 0x00 0x00 give 300.
		int value = ( data[ readPos ] & 0xFF ) | ( ( data[ readPos + 1 ] & 0xFF ) << 8 ) | ( ( data[ readPos + 2 ] & 0xFF ) << 16 ) | ( ( data[ readPos + 3 ] & 0xFF ) << 24 );
		readPos += 4;
		return value;
	}

	/**
	 * Turns the current frame's commands into boxes and rebuilds the quads from them; columns 2 to
	 * 5 of each command are scaled and columns 0, 1 and any beyond 5 are ignored.
	 */
	public final void buildFromSource( SequencePlayer seq )
	{
		FrameData frameData = null;
		// With no sequence the method returns early and the node keeps whatever geometry it
		// already had.
		if ( ( frameData = seq.getSequence() ) == null )
		{
			return;
		}
		int[][] frameQuads = frameData.getFrame( seq.getFrameIndex() ).getCommands();
		int[][] frameBoxes = new int[ frameQuads.length ][ 4 ];
		for ( int i = 0; i < frameQuads.length; i++ )
		{
			// Multiplying by 1280 and shifting right 8 bits scales by 5, so a command value of 12
			// becomes 60.
			int x = ( frameQuads[ i ][ 2 ] * 1280 ) >> 8;
			int y = ( frameQuads[ i ][ 3 ] * 1280 ) >> 8;
			int x2 = ( frameQuads[ i ][ 4 ] * 1280 ) >> 8;
			int y2 = ( frameQuads[ i ][ 5 ] * 1280 ) >> 8;
			frameBoxes[ i ][ 0 ] = x;
			frameBoxes[ i ][ 1 ] = y;
			frameBoxes[ i ][ 2 ] = x2;
			frameBoxes[ i ][ 3 ] = y2;
		}
		// buildQuads adds the third and fourth values of each box to the first and second ones, so
		// they are read there as extents.
		buildQuads( frameBoxes );
	}

	public final VertexBuffer getVertexBuffer()
	{
		return vertexBuffer;
	}

	/**
	 * Each row is {x, z, width, depth}, and it becomes a flat quad in the y = 0 plane with its own
	 * four-vertex strip; {10, 20, 30, 40} spans x 10 to 40 and z 20 to 60.
	 */
	public final void buildQuads( int[][] quads )
	{
		// Multiplication binds tighter than the shift, so this is 12 shorts per quad (four
		// vertices of three values), and 8 texture values per quad.
		vertices = new short[ 3 * quads.length << 2 ];
		texCoords = new short[ 2 * quads.length << 2 ];
		for ( int i = 0; i < quads.length; i++ )
		{
			short minX = ( short ) quads[ i ][ 0 ];
			short z = ( short ) quads[ i ][ 1 ];
			// The short casts wrap, so any corner past 32767 flips sign.
			short maxX = ( short ) ( minX + ( short ) quads[ i ][ 2 ] );
			short maxZ = ( short ) ( z + ( short ) quads[ i ][ 3 ] );
			// Corners go in strip order (min,min), (max,min), (min,max), (max,max), which makes
			// the two triangles share the diagonal.
			vertices[ i * 12 + 0 ] = minX;
			vertices[ i * 12 + 1 ] = 0;
			vertices[ i * 12 + 2 ] = z;
			vertices[ i * 12 + 3 ] = maxX;
			vertices[ i * 12 + 4 ] = 0;
			vertices[ i * 12 + 5 ] = z;
			vertices[ i * 12 + 6 ] = minX;
			vertices[ i * 12 + 7 ] = 0;
			vertices[ i * 12 + 8 ] = maxZ;
			vertices[ i * 12 + 9 ] = maxX;
			vertices[ i * 12 + 10 ] = 0;
			vertices[ i * 12 + 11 ] = maxZ;
			// Every quad maps the whole texture: 256 here, times the 1/256 scale set below, gives
			// 1.0.
			texCoords[ i << 3 ] = 0;
			texCoords[ ( i << 3 ) + 1 ] = 0;
			texCoords[ ( i << 3 ) + 2 ] = 256;
			texCoords[ ( i << 3 ) + 3 ] = 0;
			texCoords[ ( i << 3 ) + 4 ] = 0;
			texCoords[ ( i << 3 ) + 5 ] = 256;
			texCoords[ ( i << 3 ) + 6 ] = 256;
			texCoords[ ( i << 3 ) + 7 ] = 256;
		}

		VertexArray positionArray = new VertexArray( vertices.length / 3, 3, 2 );
		positionArray.set( 0, vertices.length / 3, vertices );
		VertexArray texArray = new VertexArray( texCoords.length / 2, 2, 2 );
		texArray.set( 0, texCoords.length / 2, texCoords );
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions( positionArray, 1.0f, null );
		vertexBuffer.setDefaultColor( 0xFFFFFFFF );
		vertexBuffer.setTexCoords( 0, texArray, 0.00390625f, null );
		// buildIndices gives one strip of length 4 per quad, because every quad adds exactly four
		// vertices.
		indices = new TriangleStripArray( 0, buildIndices( vertices, 4 ) );
		applyDefaultAppearance();
	}

	/**
	 * quadCount is used as the number of vertices, each taking three position values and two
	 * texture values from the input arrays; the strips are built four vertices at a time.
	 */
	public final void buildMesh( float[] verticesIn, float[] texCoordsIn, int quadCount )
	{
		vertices = new short[ quadCount * 3 ];
		for ( int i = 0; i < quadCount * 3; i++ )
		{
			// The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
			vertices[ i ] = ( short ) verticesIn[ i ];
		}
		texCoords = new short[ quadCount << 1 ];
		for ( int i = 0; i < quadCount << 1; i++ )
		{
			texCoords[ i ] = ( short ) texCoordsIn[ i ];
		}

		VertexArray positionArray = new VertexArray( vertices.length / 3, 3, 2 );
		positionArray.set( 0, vertices.length / 3, vertices );
		VertexArray texArray = new VertexArray( texCoords.length / 2, 2, 2 );
		texArray.set( 0, texCoords.length / 2, texCoords );
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions( positionArray, 1.0f, null );
		vertexBuffer.setDefaultColor( 0xFFFFFFFF );
		// A texture scale of 1.0 means the input texture coordinates must already be whole texture
		// units.
		vertexBuffer.setTexCoords( 0, texArray, 1.0f, null );
		indices = new TriangleStripArray( 0, buildIndices( vertices, 4 ) );
		applyDefaultAppearance();
	}

	/**
	 * Builds 16 flat four-vertex segments in the y = 0 plane, between radius 160 and radius 200,
	 * with no texture coordinates.
	 */
	public final void buildRing( int height )
	{
		vertices = new short[ 16 * 3 << 2 ];
		for ( int i = 0; i < 16; i++ )
		{
			// The angle index is i*512/16, which steps by 32 and reaches 512 on the last edge; the
			// product is shifted right 12 bits, so a sine value of 4096 gives the full radius 160.
			vertices[ i * 12 + 0 ] = ( short ) ( AchievementMenu.sineAt( i * 512 / 16 ) * 160 >> 12 );
			vertices[ i * 12 + 1 ] = 0;
			vertices[ i * 12 + 2 ] = ( short ) ( -AchievementMenu.cosineAt( i * 512 / 16 ) * 160 >> 12 );
			vertices[ i * 12 + 3 ] = ( short ) ( AchievementMenu.sineAt( i * 512 / 16 ) * 200 >> 12 );
			vertices[ i * 12 + 4 ] = 0;
			vertices[ i * 12 + 5 ] = ( short ) ( -AchievementMenu.cosineAt( i * 512 / 16 ) * 200 >> 12 );
			vertices[ i * 12 + 6 ] = ( short ) ( AchievementMenu.sineAt( ( i + 1 ) * 512 / 16 ) * 160 >> 12 );
			vertices[ i * 12 + 7 ] = 0;
			vertices[ i * 12 + 8 ] = ( short ) ( -AchievementMenu.cosineAt( ( i + 1 ) * 512 / 16 ) * 160 >> 12 );
			vertices[ i * 12 + 9 ] = ( short ) ( AchievementMenu.sineAt( ( i + 1 ) * 512 / 16 ) * 200 >> 12 );
			vertices[ i * 12 + 10 ] = 0;
			vertices[ i * 12 + 11 ] = ( short ) ( -AchievementMenu.cosineAt( ( i + 1 ) * 512 / 16 ) * 200 >> 12 );
		}

		VertexArray positionArray = new VertexArray( vertices.length / 3, 3, 2 );
		positionArray.set( 0, vertices.length / 3, vertices );
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions( positionArray, 1.0f, null );
		vertexBuffer.setDefaultColor( 0xFFFFFFFF );
		indices = new TriangleStripArray( 0, buildIndices( vertices, 4 ) );
		applyDefaultAppearance();
	}

	/**
	 * Builds a fan of 10 separate triangles around the origin with radius 54, each one a strip of
	 * three vertices.
	 */
	public final void buildDisc( int height )
	{
		short[] verts = new short[ 10 * 9 ];
		short[] texC = new short[ 30 * 2 ];
		for ( int i = 0; i < 10; i++ )
		{
			// i*512/10 is multiplied before dividing, so step 1 gives 51 and step 10 gives exactly
			// 512.
			verts[ i * 9 + 0 ] = 0;
			verts[ i * 9 + 1 ] = 0;
			verts[ i * 9 + 2 ] = 0;
			// The sine goes to x and the negated cosine to y (index 4) while z stays 0, so this
			// disc lies in the XY plane, unlike the ring's XZ plane.
			verts[ i * 9 + 3 ] = ( short ) ( AchievementMenu.sineAt( i * 512 / 10 ) * 54 >> 12 );
			verts[ i * 9 + 5 ] = 0;
			verts[ i * 9 + 4 ] = ( short ) ( -AchievementMenu.cosineAt( i * 512 / 10 ) * 54 >> 12 );
			verts[ i * 9 + 6 ] = ( short ) ( AchievementMenu.sineAt( ( i + 1 ) * 512 / 10 ) * 54 >> 12 );
			verts[ i * 9 + 8 ] = 0;
			verts[ i * 9 + 7 ] = ( short ) ( -AchievementMenu.cosineAt( ( i + 1 ) * 512 / 10 ) * 54 >> 12 );
			// The centre vertex gets (0,0) and both rim vertices get (1,1) at scale 1.0.
			texC[ i * 6 + 0 ] = 0;
			texC[ i * 6 + 1 ] = 0;
			texC[ i * 6 + 2 ] = 1;
			texC[ i * 6 + 3 ] = 1;
			texC[ i * 6 + 4 ] = 1;
			texC[ i * 6 + 5 ] = 1;
		}

		VertexArray positionArray = new VertexArray( verts.length / 3, 3, 2 );
		positionArray.set( 0, verts.length / 3, verts );
		VertexArray texArray = new VertexArray( texC.length / 2, 2, 2 );
		texArray.set( 0, texC.length / 2, texC );
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions( positionArray, 1.0f, null );
		vertexBuffer.setTexCoords( 0, texArray, 1.0f, null );
		vertexBuffer.setDefaultColor( 0xFFFFFFFF );
		indices = new TriangleStripArray( 0, buildIndices( verts, 3 ) );
		applyDefaultAppearance();
		// These must follow applyDefaultAppearance, which would otherwise turn depth testing,
		// depth writing and front culling back on.
		disableDepthState();
		disableCulling();
	}

	/**
	 * size picks a row of half-extents (0 gives 50 by 50 by 75 on x, y and z); any other value
	 * throws ArrayIndexOutOfBoundsException. The top face is always built, and each bit of
	 * openFaces adds a face.
	 */
	public final void buildBox( int size, int openFaces )
	{
		int[] boxWidth = new int[] { 50, 100, 100 };
		int[] boxLength = new int[] { 75, 75, 150 };
		int[] boxHeight = new int[] { 50, 75, 100 };

		int texScale = 64;
		int stripCount = 1;
		// The array size is the top face's 12 shorts plus 6 for bit 2, 12 each for bits 0 and 1,
		// and 18 for bit 3; all four bits give 60 shorts, which is 20 vertices.
		vertices = new short[ 12 + ( ( openFaces & ( 1 << 2 ) ) != 0 ? 6 : 0 ) + ( ( openFaces & ( 1 << 0 ) ) != 0 ? 12 : 0 ) + ( ( openFaces & ( 1 << 1 ) ) != 0 ? 12 : 0 ) + ( ( openFaces & ( 1 << 3 ) ) != 0 ? 18 : 0 ) ];
		// Two texture values for every three position values, so 60 position shorts need 40
		// texture shorts.
		texCoords = new short[ vertices.length * 2 / 3 ];
		for ( int i = 0; i < texCoords.length; i++ )
		{
			texCoords[ i ] = 0;
		}

		int v = 0;
		int t = 0;
		// The top face at +y, drawn as a four-vertex strip from the -z edge to the +z edge.
		vertices[ v++ ] = ( short ) -boxWidth[ size ];
		vertices[ v++ ] = ( short ) boxHeight[ size ];
		vertices[ v++ ] = ( short ) -boxLength[ size ];
		vertices[ v++ ] = ( short ) boxWidth[ size ];
		vertices[ v++ ] = ( short ) boxHeight[ size ];
		vertices[ v++ ] = ( short ) -boxLength[ size ];
		vertices[ v++ ] = ( short ) -boxWidth[ size ];
		vertices[ v++ ] = ( short ) boxHeight[ size ];
		vertices[ v++ ] = ( short ) boxLength[ size ];
		vertices[ v++ ] = ( short ) boxWidth[ size ];
		vertices[ v++ ] = ( short ) boxHeight[ size ];
		vertices[ v++ ] = ( short ) boxLength[ size ];

		texCoords[ t++ ] = 0;
		texCoords[ t++ ] = 0;
		texCoords[ t++ ] = 64;
		texCoords[ t++ ] = 0;
		texCoords[ t++ ] = 0;
		texCoords[ t++ ] = 40;
		texCoords[ t++ ] = 64;
		texCoords[ t++ ] = 40;

		// extends the first strip by two vertices
		if ( ( openFaces & ( 1 << 2 ) ) != 0 )
		{
			vertices[ v++ ] = ( short ) -boxWidth[ size ];
			vertices[ v++ ] = ( short ) -boxHeight[ size ];
			vertices[ v++ ] = ( short ) boxLength[ size ];
			vertices[ v++ ] = ( short ) boxWidth[ size ];
			vertices[ v++ ] = ( short ) -boxHeight[ size ];
			vertices[ v++ ] = ( short ) boxLength[ size ];

			texCoords[ t++ ] = 0;
			texCoords[ t++ ] = 56;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 56;
		}
		// Bit 0 adds the -x side as a separate four-vertex strip.
		if ( ( openFaces & ( 1 << 0 ) ) != 0 )
		{
			stripCount++;
			vertices[ v++ ] = ( short ) -boxWidth[ size ];
			vertices[ v++ ] = ( short ) boxHeight[ size ];
			vertices[ v++ ] = ( short ) -boxLength[ size ];
			vertices[ v++ ] = ( short ) -boxWidth[ size ];
			vertices[ v++ ] = ( short ) boxHeight[ size ];
			vertices[ v++ ] = ( short ) boxLength[ size ];
			vertices[ v++ ] = ( short ) -boxWidth[ size ];
			vertices[ v++ ] = ( short ) -boxHeight[ size ];
			vertices[ v++ ] = ( short ) -boxLength[ size ];
			vertices[ v++ ] = ( short ) -boxWidth[ size ];
			vertices[ v++ ] = ( short ) -boxHeight[ size ];
			vertices[ v++ ] = ( short ) boxLength[ size ];
			texCoords[ t++ ] = 0;
			texCoords[ t++ ] = 56;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 56;
			texCoords[ t++ ] = 0;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 64;
		}
		// Bit 1 adds the +x side as a separate four-vertex strip.
		if ( ( openFaces & ( 1 << 1 ) ) != 0 )
		{
			stripCount++;
			vertices[ v++ ] = ( short ) boxWidth[ size ];
			vertices[ v++ ] = ( short ) boxHeight[ size ];
			vertices[ v++ ] = ( short ) boxLength[ size ];
			vertices[ v++ ] = ( short ) boxWidth[ size ];
			vertices[ v++ ] = ( short ) boxHeight[ size ];
			vertices[ v++ ] = ( short ) -boxLength[ size ];
			vertices[ v++ ] = ( short ) boxWidth[ size ];
			vertices[ v++ ] = ( short ) -boxHeight[ size ];
			vertices[ v++ ] = ( short ) boxLength[ size ];
			vertices[ v++ ] = ( short ) boxWidth[ size ];
			vertices[ v++ ] = ( short ) -boxHeight[ size ];
			vertices[ v++ ] = ( short ) -boxLength[ size ];

			texCoords[ t++ ] = 0;
			texCoords[ t++ ] = 56;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 56;
			texCoords[ t++ ] = 0;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 64;
		}
		// Bit 3 adds six vertices that run across the bottom at -y and then up the -z face, so
		// this strip has length 6.
		if ( ( openFaces & ( 1 << 3 ) ) != 0 )
		{
			stripCount++;
			vertices[ v++ ] = ( short ) -boxWidth[ size ];
			vertices[ v++ ] = ( short ) -boxHeight[ size ];
			vertices[ v++ ] = ( short ) boxLength[ size ];
			vertices[ v++ ] = ( short ) boxWidth[ size ];
			vertices[ v++ ] = ( short ) -boxHeight[ size ];
			vertices[ v++ ] = ( short ) boxLength[ size ];
			vertices[ v++ ] = ( short ) -boxWidth[ size ];
			vertices[ v++ ] = ( short ) -boxHeight[ size ];
			vertices[ v++ ] = ( short ) -boxLength[ size ];
			vertices[ v++ ] = ( short ) boxWidth[ size ];
			vertices[ v++ ] = ( short ) -boxHeight[ size ];
			vertices[ v++ ] = ( short ) -boxLength[ size ];
			vertices[ v++ ] = ( short ) -boxWidth[ size ];
			vertices[ v++ ] = ( short ) boxHeight[ size ];
			vertices[ v++ ] = ( short ) -boxLength[ size ];
			vertices[ v++ ] = ( short ) boxWidth[ size ];
			vertices[ v++ ] = ( short ) boxHeight[ size ];
			vertices[ v++ ] = ( short ) -boxLength[ size ];

			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 0;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 56;
			texCoords[ t++ ] = 0;
			texCoords[ t++ ] = 56;
			texCoords[ t++ ] = 64;
			texCoords[ t++ ] = 40;
			texCoords[ t++ ] = 0;
			texCoords[ t++ ] = 40;
		}

		int[] stripLengths = new int[ stripCount ];
		for ( int i = 0; i < stripCount; i++ )
		{
			// Only the first strip (bit 2) and the last strip (bit 3) have six vertices; openFaces
			// 15 gives lengths {6, 4, 4, 6}, and bit 3 alone gives {4, 6}.
			if ( i == 0 && ( openFaces & ( 1 << 2 ) ) != 0 || i == stripCount - 1 && ( openFaces & ( 1 << 3 ) ) != 0 )
			{
				stripLengths[ i ] = 6;
			}
			else
			{
				stripLengths[ i ] = 4;
			}
		}

		VertexArray positionArray = new VertexArray( vertices.length / 3, 3, 2 );
		positionArray.set( 0, vertices.length / 3, vertices );
		// Stored in the field rather than a local so that setScroll can re-upload to it later.
		texArray = new VertexArray( texCoords.length / 2, 2, 2 );
		texArray.set( 0, texCoords.length / 2, texCoords );
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions( positionArray, 1.0f, null );
		// With scale 1/64, 64 maps to 1.0, 56 to 0.875 and 40 to 0.625.
		vertexBuffer.setTexCoords( 0, texArray, 1.0f / texScale, null );
		indices = new TriangleStripArray( 0, stripLengths );
		applyDefaultAppearance();
	}

	/**
	 * Reads, in order: the vertex count, the face count, the xyz positions, the face index
	 * triples, the uv count and pairs, and the uv-face count and triples. It then expands the
	 * faces into separate triangles, each drawn as its own strip of three vertices.
	 */
	private void loadMesh( int id )
	{
		data = Device.loadData( id );

		// The buffer and cursor are static and shared by all instances, so the cursor is reset
		// before each load.
		readPos = 0;

		int vertexCount = readInt();
		int faceCount = readInt();

		short[] positions = new short[ vertexCount * 3 ];
		short[] faces = new short[ faceCount * 3 ];
		for ( int i = 0; i < vertexCount; i++ )
		{
			positions[ i * 3 ] = ( short ) readInt();
			// The file gives x, z, y per vertex; the second value is negated into z and the third
			// becomes y.
			positions[ i * 3 + 2 ] = ( short ) -readInt();
			positions[ i * 3 + 1 ] = ( short ) readInt();
		}

		for ( int i = 0; i < faceCount; i++ )
		{
			faces[ i * 3 ] = ( short ) readInt();
			faces[ i * 3 + 1 ] = ( short ) readInt();
			faces[ i * 3 + 2 ] = ( short ) readInt();
		}

		int texCoordCount = readInt();
		short[] uvs = new short[ texCoordCount << 1 ];
		for ( int i = 0; i < texCoordCount; i++ )
		{
			uvs[ i << 1 ] = ( short ) readInt();
			int texV = readInt();
			// V is flipped against 256, so a stored 64 becomes 192, which is 0.75 after the 1/256
			// scale.
			uvs[ ( i << 1 ) + 1 ] = ( short ) ( 256 - texV );
		}

		int texFaceCount = readInt();
		int[] texFaces = new int[ texFaceCount * 3 ];
		for ( int i = 0; i < texFaceCount; i++ )
		{
			texFaces[ i * 3 ] = readInt();
			texFaces[ i * 3 + 1 ] = readInt();
			texFaces[ i * 3 + 2 ] = readInt();
		}

		// Vertices are duplicated per face, nine shorts for each triangle, because strips cannot
		// share indexed vertices.
		vertices = new short[ faceCount * 3 * 3 ];
		texCoords = new short[ faceCount * 3 << 1 ];

		for ( int i = 0; i < vertices.length / 9; i++ )
		{
			int a = faces[ i * 3 ];
			// The second and third indices are swapped, which reverses each triangle's winding
			// relative to the file.
			int b = faces[ i * 3 + 2 ];
			int c = faces[ i * 3 + 1 ];

			int a_tc = -1;
			int b_tc = -1;
			int c_tc = -1;

			// uv indices are read from texFaces only when texFaceCount is positive, and texture
			// coordinates are copied only when texCoordCount is positive.
			if ( texFaceCount > 0 )
			{
				a_tc = texFaces[ i * 3 ];
				b_tc = texFaces[ i * 3 + 2 ];
				c_tc = texFaces[ i * 3 + 1 ];
			}

			vertices[ i * 9 ] = positions[ a * 3 ];
			vertices[ i * 9 + 1 ] = positions[ a * 3 + 1 ];
			vertices[ i * 9 + 2 ] = positions[ a * 3 + 2 ];

			vertices[ i * 9 + 3 ] = positions[ b * 3 ];
			vertices[ i * 9 + 4 ] = positions[ b * 3 + 1 ];
			vertices[ i * 9 + 5 ] = positions[ b * 3 + 2 ];

			vertices[ i * 9 + 6 ] = positions[ c * 3 ];
			vertices[ i * 9 + 7 ] = positions[ c * 3 + 1 ];
			vertices[ i * 9 + 8 ] = positions[ c * 3 + 2 ];

			if ( texCoordCount > 0 )
			{
				texCoords[ i * 6 ] = uvs[ a_tc << 1 ];
				texCoords[ i * 6 + 1 ] = uvs[ ( a_tc << 1 ) + 1 ];

				texCoords[ i * 6 + 2 ] = uvs[ b_tc << 1 ];
				texCoords[ i * 6 + 3 ] = uvs[ ( b_tc << 1 ) + 1 ];

				texCoords[ i * 6 + 4 ] = uvs[ c_tc << 1 ];
				texCoords[ i * 6 + 5 ] = uvs[ ( c_tc << 1 ) + 1 ];
			}
		}

		VertexArray positionArray = new VertexArray( vertices.length / 3, 3, 2 );
		positionArray.set( 0, vertices.length / 3, vertices );
		texArray = new VertexArray( texCoords.length / 2, 2, 2 );
		texArray.set( 0, texCoords.length / 2, texCoords );
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions( positionArray, 1.0f, null );
		vertexBuffer.setDefaultColor( 0xFFFFFFFF );
		// Without uvs no texture coordinates are bound, so a texture applied later has nothing to
		// sample with.
		if ( texCoordCount > 0 )
		{
			vertexBuffer.setTexCoords( 0, texArray, 0.00390625f, null );
		}
		indices = new TriangleStripArray( 0, buildIndices( vertices, 3 ) );
		applyDefaultAppearance();
	}

	/**
	 * Sets the colour that vertices without a per-vertex colour use; it needs a built
	 * vertexBuffer.
	 */
	public final void setColor( int argb )
	{
		vertexBuffer.setDefaultColor( argb );
	}

	/**
	 * Resets the shared compositing mode to opaque, depth-tested drawing and builds a fresh
	 * Appearance with front faces culled. Any texture or culling change made earlier is lost, so
	 * applyTexture and disableCulling must come after a build call.
	 */
	protected final void applyDefaultAppearance()
	{
		compositingMode.setBlending( CompositingMode.REPLACE );
		compositingMode.setDepthTestEnable( true );
		compositingMode.setDepthWriteEnable( true );
		compositingMode.setAlphaWriteEnable( false );
		PolygonMode polyMode = new PolygonMode();
		polyMode.setCulling( PolygonMode.CULL_FRONT );
		appearance = new Appearance();
		appearance.setPolygonMode( polyMode );
		appearance.setCompositingMode( compositingMode );
	}

	/**
	 * Replaces only the polygon mode on the current Appearance; the next build call or
	 * setTextureResource brings front culling back.
	 */
	public final void disableCulling()
	{
		PolygonMode polyMode = new PolygonMode();
		polyMode.setCulling( PolygonMode.CULL_NONE );
		appearance.setPolygonMode( polyMode );
	}

	/**
	 * Changes the same CompositingMode object that setTextureResource and the build methods use,
	 * so it also undoes their alpha-blending state.
	 */
	public final void enableDepthState()
	{
		compositingMode.setBlending( CompositingMode.REPLACE );
		compositingMode.setDepthTestEnable( true );
		compositingMode.setDepthWriteEnable( true );
		compositingMode.setAlphaWriteEnable( false );
		appearance.setCompositingMode( compositingMode );
	}

	/**
	 * Used by buildDisc after its appearance reset, so the disc draws without reading or writing
	 * depth.
	 */
	public final void disableDepthState()
	{
		compositingMode.setBlending( CompositingMode.REPLACE );
		compositingMode.setDepthTestEnable( false );
		compositingMode.setDepthWriteEnable( false );
		compositingMode.setAlphaWriteEnable( false );
		appearance.setCompositingMode( compositingMode );
	}

	/**
	 * The RGB format drops any alpha in the image. The flag picks the texture blend function: true
	 * adds the texel to the incoming colour, false replaces it.
	 */
	public static final Texture2D loadTexture( int imageID, boolean filter )
	{
		Image img = Draw.getImage( imageID );
		Texture2D tex = new Texture2D( new Image2D( Image2D.RGB, img ) );
		tex.setBlending( filter ? Texture2D.FUNC_ADD : Texture2D.FUNC_REPLACE );
		return tex;
	}

	/**
	 * Sets texture unit 0 on the current Appearance, which the next build call or
	 * setTextureResource replaces.
	 */
	public final void applyTexture( Texture2D tex )
	{
		appearance.setTexture( 0, tex );
	}

	/**
	 * Keeps the image's alpha and switches the shared compositing mode to alpha blending with
	 * depth test and depth write off. It also builds a new Appearance, which drops any earlier
	 * texture or culling change.
	 */
	public final void setTextureResource( int imageID )
	{
		Image img = Draw.getImage( imageID );
		Texture2D tex = new Texture2D( new Image2D( Image2D.RGBA, img ) );
		tex.setBlending( Texture2D.FUNC_REPLACE );

		compositingMode.setBlending( CompositingMode.ALPHA );
		compositingMode.setDepthTestEnable( false );
		compositingMode.setDepthWriteEnable( false );
		compositingMode.setAlphaWriteEnable( true );
		PolygonMode polyMode = new PolygonMode();
		polyMode.setCulling( PolygonMode.CULL_FRONT );
		appearance = new Appearance();
		appearance.setTexture( 0, tex );
		appearance.setPolygonMode( polyMode );
		appearance.setCompositingMode( compositingMode );
	}

	/**
	 * Later setters such as applyTexture and disableCulling then modify the Appearance passed in
	 * here, and enableDepthState also attaches this node's compositing mode to it.
	 */
	public final void setAppearance( Appearance aAppearance )
	{
		appearance = aAppearance;
	}

	/**
	 * Returns strip lengths rather than indices: one entry per group of verticesPerStrip vertices,
	 * with leftover vertices dropped. Two quads give 24 shorts, which is 8 vertices, which gives
	 * {4, 4}.
	 */
	private static final int[] buildIndices( short[] verts, int verticesPerStrip )
	{
		// get strip length
		int[] stripLengths = new int[ verts.length / 3 / verticesPerStrip ];
		for ( int i = 0; i < stripLengths.length; i++ )
		{
			stripLengths[ i ] = verticesPerStrip;
		}
		return stripLengths;

	}

	public final void setIdentity()
	{
		// The scale record is reset too, because the camera-facing path in renderNode reads it
		// instead of the transform.
		scale[ 0 ] = scale[ 1 ] = scale[ 2 ] = 1.0f;
		transform.setIdentity();
	}

	public final void postTranslate( float x, float y, float z )
	{
		// Components within 0.0001 of zero are snapped to exactly 0 before translating.
		if ( x < 0.0001f && x > -0.0001f )
		{
			x = 0;
		}
		if ( y < 0.0001f && y > -0.0001f )
		{
			y = 0;
		}
		if ( z < 0.0001f && z > -0.0001f )
		{
			z = 0;
		}
		transform.postTranslate( x, y, z );
	}

	public final void postRotateQuat( float x, float y, float z, float w )
	{
		transform.postRotateQuat( x, y, z, w );
	}

	/**
	 * Shifts every V by amnt only while uploading. The local array is restored afterwards, so
	 * calls do not add up: setScroll(10) followed by setScroll(20) leaves an offset of 20. The
	 * offset is in raw units, so 256 is one repeat for a loaded mesh and 64 for a box.
	 */
	public final void setScroll( int amnt )
	{
		for ( int i = 0; i < texCoords.length / 2; i++ )
		{
			texCoords[ ( i << 1 ) + 1 ] += amnt;
		}

		savedVertices = new int[ vertices.length ];
		savedTexCoords = new int[ texCoords.length ];
		for ( int i = 0; i < savedVertices.length; i++ )
		{
			savedVertices[ i ] = vertices[ i ];
		}
		for ( int i = 0; i < savedTexCoords.length; i++ )
		{
			savedTexCoords[ i ] = texCoords[ i ];
		}

		// texArray is assigned only by buildBox and loadMesh, so this upload reaches the GPU only
		// for nodes built by those methods.
		texArray.set( 0, texCoords.length / 2, texCoords );
		int i = 0;
		for ( i = 0; i < texCoords.length / 2; i++ )
		{
			// Undoes the shift so the stored coordinates stay at their base values.
			texCoords[ ( i << 1 ) + 1 ] -= amnt;
		}
	}
 

	public final void renderNode()
	{
		// For a camera-facing node, elements 3, 7 and 11 of the row-major matrix are the
		// translation. Copying the node's values there keeps the renderer's orientation but moves
		// it to the node's position, and any rotation in the node's own transform is dropped.
		if ( facesCamera )
		{
			// renderer's orientation combined with this node's translation
			Renderer3D.getTransform().get( cameraMatrix );
			transform.get( nodeMatrix );
			cameraMatrix[ 3 ] = nodeMatrix[ 3 ];
			cameraMatrix[ 7 ] = nodeMatrix[ 7 ];
			cameraMatrix[ 11 ] = nodeMatrix[ 11 ];
			renderTransform.set( cameraMatrix );
			// Scale comes from the recorded factors, and then the node is turned 90 degrees about
			// x and angle degrees about y.
			renderTransform.postScale( scale[ 0 ], scale[ 1 ], scale[ 2 ] );
			renderTransform.postRotate( 90.0f, 1, 0, 0 );
			renderTransform.postRotate( angle, 0, 1, 0 );
			Renderer3D.getGraphics3D().render( vertexBuffer, indices, appearance, renderTransform );
		}
		else
		{
			Renderer3D.getGraphics3D().render( vertexBuffer, indices, appearance, transform );
		}
	}

	public void buildGeometry()
	{
	}

	/**
	 * Subclasses may override this; the base version only draws.
	 */
	public void updateMesh()
	{
		renderNode();
	}
 

	/**
	 * angle is in turns, so 0.25 rotates 90 degrees.
	 */
	public final void postRotate( float angle, float x, float y, float z )
	{
		transform.postRotate( angle * 360, x, y, z );
	}

	public final void postScale( float x, float y, float z )
	{
		// The transform takes the product of all scale calls, but the record keeps only the last
		// factors; two calls of 2 scale the transform by 4 while the record holds 2.
		transform.postScale( x, y, z );
		scale[ 0 ] = x;
		scale[ 1 ] = y;
		scale[ 2 ] = z;
	}

	protected VertexArray vertexPositions;
	/**
	 * Assigned by buildBox and loadMesh, and written to by setScroll.
	 */
	protected VertexArray texArray;

	protected short[] vertices;
	protected short[] texCoords;
	protected VertexBuffer vertexBuffer;
	protected IndexBuffer indices;
	private CompositingMode compositingMode;
	/**
	 * The last postScale factors, reset to 1 by setIdentity and used only by the camera-facing
	 * path in renderNode.
	 */
	private float[] scale = new float[ 3 ];


	private int[] savedVertices;
	private int[] savedTexCoords;

	private Appearance appearance;
	/**
	 * The resource bytes and read cursor used by loadMesh and readInt; they are shared by all
	 * instances.
	 */
	private static byte[] data;
	private static int readPos;
	/**
	 * Scratch matrices for renderNode, shared by all instances.
	 */
	private static float[] nodeMatrix = new float[ 16 ];
	private static float[] cameraMatrix = new float[ 16 ];
	private Transform transform;
	private Transform renderTransform = new Transform();
	/**
	 * When true, renderNode draws with the renderer's orientation at the node's position instead
	 * of the node's own transform.
	 */
	public boolean facesCamera;

	/**
	 * The turn about y, in degrees, applied only when facesCamera is true.
	 */
	public float angle;
}
