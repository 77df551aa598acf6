package unnamed;

import com.ea.hphbp.HPHBP_MIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

// This file holds one section of the GameScreen class: menu commands, rectangle helpers, sine and cosine
// lookups, square roots, random numbers, curve drawing, particles and collision tests.
// Members used here but declared in other sections:
//   private static void enterLevel(int level)
//   private static void setState(int state)
//   private static void stopVibration()
//   private static void clearEffects()
//   private static void clearEntities()
//   private static int loadLevel(int level)
//   spawnPlayer(int, boolean)
public final class GameScreen extends GameCanvas implements Updatable, Runnable, ScreenSize {

   private static int menuState;

   private static int cameraX;

   private static byte[] saveBuffer;
   private static int bufferPos;

   // Camera for actors/sprites drawing
   static int cameraX3;
   static int cameraY3;

   private static int frameCounter2;
   static Actor[] sprites2;
   static int spriteCount;
   static int cursorIndex3;

   private static Label font;

   private static short[] cosTable;

   public static boolean soundEnabled;

   private static Label fontCache;

   private static int[] sortIndices;
   private static int[] sortKeys;

   private static int stackTop;

   private static int[] menuSelection;

   private static Label cursorView;
   private static int[] rowBuffer;
   static int[] freeSlots;
   private static int[] paletteData;
   private static int[][] angleTable;

   private static int[][] lineBuffers;

   private static byte[][] lineFlags;

   private static int bufferIndex;
   private static int[] colorPalette;
   private static int[] curveY;
   private static int[] controlX;
   private static int[] controlY;

   private static byte[] curveLinkA;

   private static int[] altCurveX;
   private static int[] altCurveY;
   private static int[] altControlX;
   private static int[] altControlY;

   private static byte[] altCurveLinks;

   private static int curvePointCount;

   private static int curveJitterX;

   private static int curveMaxLength;

   private static byte[] dirDx;
   private static byte[] dirDy;

   private static long randomSeed;

   private static int[] particleX;
   private static int[] particleY;
   private static int[] particleVelX;

   private static int[] idleTimers;

   private static int[] particleLife;
   private static int[] hitBox;

   public static int hitIndex2;
   private static int baseIndex;
   public static Object fontHandle;
   static Sprite[] sprites;
   private static int inputPhaseA;
   private static int inputPhaseB;

   private static int lastDirection;
   private static int mapWidth2;
   private static int mapHeight2;
   private static byte[] tempBuffer;
   private static int mapCols2;
   private static int mapRows;
   private static final GameTimer gameTimer;
   private static Level levelState;

   private static Label rowSprite;
   private static short[] rowIds;

   private static int scrollTop;

   private static int listSize;
   private static int versionHeight;

   private static Label buyUriLabel;
   private static short[] buyUriData;

   private static int buyFlag;

   private static int buyWidth;
   private static int buyHeight;

   private static String buyUri;

   /**
    * Lomuto partition sorting sortIndices by sortKeys, ascending. The first element is the pivot
    * and is parked at hi. Equal keys go left of it.
    */
   private static void quickSortIndices( int lo, int hi )
   {
      if( hi <= lo )
         return;

      int pivotPos = lo;
      int pivotKey = sortKeys[ sortIndices[ pivotPos ] ];
      
      int swap = sortIndices[ pivotPos ];
      sortIndices[ pivotPos ] = sortIndices[ hi ];
      sortIndices[ hi ] = swap;
      
      int store = lo;
      for( int j = lo; j < hi; j++ )
      {
         if( sortKeys[ sortIndices[ j ] ] <= pivotKey )
         {
            int tmp = sortIndices[ store ];
            sortIndices[ store ] = sortIndices[ j ];
            sortIndices[ j ] = tmp;
            
            store++;
         }
      }
      
      int swap2 = sortIndices[ store ];
      sortIndices[ store ] = sortIndices[ hi ];
      sortIndices[ hi ] = swap2;
      
      quickSortIndices( lo, store - 1 );
      quickSortIndices( store + 1, hi );
   }

   private static void handleCommand( int command )
   {
      switch( command )
      {
         case 152:
            enterLevel( 0 );
            return;
         case 153:
            enterLevel( 1 );
            return;
         case 154:
            enterLevel( 2 );
            return;
         case 155:
            enterLevel( 3 );
            return;
         case 156:
            enterLevel( 4 );
            return;
         case 157:
            enterLevel( 5 );
            return;
         case 158:
            enterLevel( 6 );
            return;
         case 220:
            if( ( inputPhaseA == -1 ) && ( inputPhaseB == 1 ) )
            {
               levelState.reset();
               enterLevel( 0 );
               return;
            }
            setState( 8 );
            return;
         case 222:
            setState( 19 );
            return;
         case 223:
            setState( 23 );
            return;
         case 224:
         {
            Object ignored = null;
            String version;
            try
            {
               // A missing property makes trim throw, so version falls back to "".
               version = ( ( MIDlet )HPHBP_MIDlet.instance ).getAppProperty( "MIDlet-Version" ).trim();
            }
            catch( Exception e )
            {
               version = "";
            }
            listSize = ( rowIds = TextManager.wrapText( rowSprite = TextManager.getText( 305, null ).format( version ), null, 200, ( short )124 ) )[ 0 ];
            TextManager.setFont( fontHandle );
            // Number of wrapped lines that fit in 170 pixels.
            versionHeight = 170 / TextManager.getLineHeight();
            scrollTop = 1;
            setState( 27 );
            return;
         }
         case 225:
            gameTimer.reset();
            setState( 22 );
            return;
         case 226:
            setState( 9 );
            break;
         case 228:
         {
            if( inputPhaseA == -1 )
            {
               // Pushes menu 1 onto the menu stack; command 249 pops it.
               menuSelection[ ++stackTop ] = 1;
               return;
            }
            stopVibration();
            clearEffects();
            clearEntities();
            // Reloads level inputPhaseA and respawns the player facing lastDirection.
            loadLevel( inputPhaseA );
            spawnPlayer( lastDirection, false );
            return;
         }
         case 249:
            stackTop--;
            return;
         case 319:
            try
            {
               buyUri = ( ( MIDlet )HPHBP_MIDlet.instance ).getAppProperty( "BUY-URI" );
            }
            catch( Exception e )
            {
               buyUri = "";
            }
            buyWidth = ( buyUriData = TextManager.wrapText( buyUriLabel = TextManager.getText( 320, null ), null, 200, ( short )124 ) )[ 0 ];
            TextManager.setFont( fontHandle );
            buyHeight = buyUriData[ 0 ] + 1;
            buyFlag = 1;
            setState( 30 );
            return;
         default:
            break;
      }
   }

   /**
    * The result is never below 132. Negative codes are skipped, and code 3 is formatted with
    * baseIndex.
    */
   private static int measureMaxWidth( short[] values )
   {
      int maxWidth = 132;
      for( int i = 0; i < values.length; i++ )
      {
         int pad = 0;
         short code;
         if( ( code = values[ i ] ) >= 0 )
         {
            int width;
            if( code == 3 )
               width = TextManager.getWidth( TextManager.formatText( baseIndex, 3, cursorView ) );
            else
               width = TextManager.getWidth( TextManager.getText( code, cursorView ) );
            if( maxWidth < width )
               maxWidth = width;
         }
      }
      return maxWidth;
   }

   /**
    * Draws a solid block one row at a time. width must not exceed rowBuffer.length. The top byte
    * of color is alpha.
    */
   static void drawStripedRect( Graphics graphics, int color, int x, int y, int width, int rows )
   {
      fillIntArray( rowBuffer, color );
      for( int row = 0; row < rows; row++ )
      {
         graphics.drawRGB( rowBuffer, 0, ScreenSize.screenWidth, x, y + row, width, 1, true );
      }
   }

   /**
    * Rects are stored as left, top, right, bottom.
    */
   public static int[] setRect( int[] rect, int x, int y, int width, int height )
   {
      rect[ 0 ] = x;
      rect[ 1 ] = y;
      rect[ 2 ] = x + width;
      rect[ 3 ] = y + height;
      return rect;
   }

   /**
    * dest may be either input, since each slot reads only the same slot of the inputs.
    */
   public static void unionRect( int[] dest, int[] first, int[] second )
   {
      dest[ 0 ] = Math.min( first[ 0 ], second[ 0 ] );
      dest[ 1 ] = Math.min( first[ 1 ], second[ 1 ] );
      dest[ 2 ] = Math.max( first[ 2 ], second[ 2 ] );
      dest[ 3 ] = Math.max( first[ 3 ], second[ 3 ] );
   }

   public static void inflateRect( int[] dest, int[] src, int amount )
   {
      dest[ 0 ] = src[ 0 ] - amount;
      dest[ 1 ] = src[ 1 ] - amount;
      dest[ 2 ] = src[ 2 ] + amount;
      dest[ 3 ] = src[ 3 ] + amount;
   }

   /**
    * Disjoint inputs leave right < left or bottom < top in dest.
    */
   public static void intersectRect( int[] dest, int[] first, int[] second )
   {
      dest[ 0 ] = Math.max( first[ 0 ], second[ 0 ] );
      dest[ 1 ] = Math.max( first[ 1 ], second[ 1 ] );
      dest[ 2 ] = Math.min( first[ 2 ], second[ 2 ] );
      dest[ 3 ] = Math.min( first[ 3 ], second[ 3 ] );
   }

   public static boolean isRectOffscreen( int[] rect )
   {
      // True when fewer than 10 pixels of the world rect would fall inside the content area at the
      // current camera.
      return ( ( ( rect[ 2 ] - cameraX3 ) < 10 ) || ( ( rect[ 0 ] - cameraX3 ) > ( 0 + ScreenSize.contentWidth - 10 ) ) || ( ( rect[ 3 ] - cameraY3 ) < 10 ) || ( ( rect[ 1 ] - cameraY3 ) > ( 0 + ScreenSize.contentHeight - 10 ) ) );
   }

   public static boolean containsPoint( int[] rect, int x, int y )
   {
      if( ( x < rect[ 0 ] ) || ( x > rect[ 2 ] ) )
      {
         return false;
      }
      if( ( y < rect[ 1 ] ) || ( y > rect[ 3 ] ) )
      {
         return false;
      }
      return true;
   }

   /**
    * Doubles the filled prefix with each copy. For length 5, the copies are 1, 2, then 1 element.
    * Source and destination ranges never overlap.
    */
   private static void fillIntArray( int[] arr, int value )
   {
      int length;
      if( ( length = arr.length ) > 0 )
         arr[ 0 ] = value;
      for( int step = 1; step < length; step += step )
         System.arraycopy( arr, 0, arr, step, ( length - step < step ? ( length - step ) : step ) );
   }

   private static void fillByteArray( byte[] arr, byte value )
   {
      int length;
      if( ( length = arr.length ) > 0 )
         arr[ 0 ] = value;
      for( int step = 1; step < length; step += step )
         System.arraycopy( arr, 0, arr, step, length - step < step ? ( length - step ) : step );
   }

   private static Image createImageFromBytes( byte[] target, byte[] data )
   {
      Image image = null;
      // target must hold at least 41 + data.length bytes. The first 41 bytes are left as they are.
      // Returns null if decoding fails.
      System.arraycopy( data, 0, target, 41, data.length );
      try
      {
         image = Image.createImage( target, 0, target.length );
      }
      catch( Exception ignored )
      {
      }
      return image;
   }

   /**
    * Uses a 91-entry quarter-wave table (indexes 0..90). Negative angles wrap: -30 becomes 330,
    * which gives paletteData[30]. A multiple of -360 becomes 360, which gives index 0.
    */
   public static int sinDeg( int angle )
   {
      if( angle < 0 )
         angle = ( 360 + ( angle % 360 ) );
      else
      if( angle > 360 )
         angle %= 360;
      if( angle <= 90 )
         return paletteData[ angle ];
      if( angle <= 180 )
         return -paletteData[ 180 - angle ];
      if( angle <= 270 )
         return -paletteData[ angle - 180 ];
      return paletteData[ 360 - angle ];
   }

   public static int cosDeg( int angle )
   {
      if( angle < 0 )
         angle = ( 360 + ( angle % 360 ) );
      else
      if( angle > 360 )
         angle %= 360;
      if( angle <= 90 )
         return paletteData[ 90 - angle ];
      if( angle <= 180 )
         return paletteData[ angle - 90 ];
      if( angle <= 270 )
         return -paletteData[ 270 - angle ];
      return -paletteData[ angle - 270 ];
   }

   /**
    * Newton iteration from (value+1)/2 that stops once a step no longer shrinks. For 10: 5, 3, 3,
    * returning 3.
    */
   public static int integerSqrt( int value )
   {
      if( value == 0 )
         return 0;
      long prev;
      int diff;
      int next;
      int guess = ( int )(  prev = ( ( value + 1 ) >> 1 ) );
      while( true )
      {
         if( ( diff = Math.abs( ( next = ( guess + ( value / guess ) ) >> 1 ) - guess ) ) >= prev )
            return guess;
         prev = diff;
         guess = next;
      }
   }

   /**
    * Maps a screen vector to one of `divisions` directions. Direction 0 points along +x, and
    * directions count counterclockwise as seen on screen. With divisions 12 there are 6
    * half-sectors per quadrant, 24 in all, and the result is 0..11.
    */
   public static int angleToDirection( int divisions, int dx, int dy )
   {
      int found;

      // Screen y grows downward, so it is negated to make "up" the positive quadrant.
      int effectiveY = -dy;
      int effectiveX = dx;
      int sectors;
      int base = ( sectors = ( divisions >> 2 ) << 1 );
      int[] table = angleTable[ base ];
      if( ( ( ( effectiveX >= 0 ) && ( effectiveY >= 0 ) ) || ( ( effectiveX <= 0 ) && ( effectiveY <= 0 ) ) ) )
      {
         int offset = ( ( ( effectiveX >= 0 ) && ( effectiveY >= 0 ) ) ? 0 : ( base << 1 ) );
         int absX = Math.abs( effectiveX );
         int absY = Math.abs( effectiveY );
         int k;
         for( k = 0; k < table.length; k++ )
         {
            // angleTable rows hold tangent thresholds times 10000. table[k]*absX must fit in an
            // int.
            if( ( ( table[ k ] * absX ) >= ( absY * 10000 ) ) )
               break;
         }
         found = offset + k;
      }
      else
      {
         int offset = ( ( ( effectiveX <= 0 ) && ( effectiveY >= 0 ) ) ? base : ( base * 3 ) );
         int absX = Math.abs( effectiveX );
         int absY = Math.abs( effectiveY );
         int k;
         for( k = table.length - 1; k >= 0; k-- )
         {
            if( ( ( table[ k ] * absX ) <= ( absY * 10000 ) ) )
               break;
         }
         found = offset + table.length - 1 - k;
      }
      // Adding one and halving rounds half-sectors to the nearest direction. The modulo folds the
      // last half-sector back to direction 0.
      return ( found + 1 ) % ( sectors << 2 ) >> 1;
   }

   /**
    * This is about 0.961·big + 0.398·small. For (3, 4): (4·246 + 3·102)>>8 = 1290>>8 = 5.
    */
   private static int approxDistance( int dx, int dy )
   {
      if( dx < 0 )
         dx = -dx;
      if( dy < 0 )
         dy = -dy;
      int small;
      int big;
      if( dx < dy )
      {
         small = dx;
         big = dy;
      }
      else
      {
         small = dy;
         big = dx;
      }
      return ( ( ( big << 8 ) + ( big << 3 ) - ( big << 4 ) - ( big << 1 ) + ( small << 7 ) - ( small << 5 ) + ( small << 3 ) - ( small << 1 ) ) >> 8 );
   }

   /**
    * Despite the name, this returns about 64 times the natural log of value, using ln x ≈
    * 6(x-1)/(x+1+4√x) with √x from the Newton loop. Example: value 4 gives root 2, (18<<16)/13 =
    * 90742, and 90742>>10 = 88 (64·ln 4 ≈ 88.7). Value 1 gives 0.
    */
   public static long sqrtFixed( long value )
   {
      long x = value;
      long root;
      if( value != 0L )
      {
         long prev;
         long diff;
         long next;
         long guess = ( prev = ( ( x + 1L ) >> 1 ) );
         while( true )
         {
            if( ( diff = Math.abs( ( next = ( guess + ( x / guess ) ) >> 1 ) - guess ) ) >= prev )
               break;
            prev = diff;
            guess = next;
         }
         root = guess;
      }
      else
      {
         root = 0L;
      }
      long guess2 = root;
      long q0;
      return ( ( ( q0 = ( ( 6L * ( value - 1L ) ) << 16 ) / ( ( value + 1L ) + ( 4L * guess2 ) ) ) >> 10 ) );
   }

   /**
    * Coordinates are in 1/64 pixel. Roughness halves on each split. With 64 and minSize 16, splits
    * happen at 64, 32 and 16, giving 8 drawn segments. The jitter multiplier is -6..5.
    */
   private static void drawJaggedLine( Graphics graphics, int x1, int y1, int x2, int y2, int minSize, int roughness, int color )
   {
      if( roughness < minSize )
      {
         graphics.setColor( color );
         graphics.drawLine( ( x1 >> 6 ) - cameraX3, ( y1 >> 6 ) - cameraY3, ( x2 >> 6 ) - cameraX3, ( y2 >> 6 ) - cameraY3 );
         return;
      }
      int midX = ( x2 + x1 ) >> 1;
      int midY = ( y2 + y1 ) >> 1;
      int jitteredX = midX + ( ( randomRange( 0, 12 ) - 6 ) * roughness );
      int jitteredY = midY + ( ( randomRange( 0, 12 ) - 6 ) * roughness );
      drawJaggedLine( graphics, x1, y1, jitteredX, jitteredY, minSize, roughness >> 1, color );
      drawJaggedLine( graphics, x2, y2, jitteredX, jitteredY, minSize, roughness >> 1, color );
   }

   public static void drawCrossHatch( Graphics graphics, int centerX, int centerY, int extra, int color )
   {
      // Half-spans are 2..7 pixels, giving two crossing diagonals.
      int spanX = randomRange( 2, 8 );
      int spanY = randomRange( 2, 8 );
      drawJaggedLine( graphics, centerX - ( spanX << 6 ), centerY - ( spanY << 6 ), centerX + ( spanX << 6 ), centerY + ( spanY << 6 ), 16, 64, color );
      drawJaggedLine( graphics, centerX - ( spanX << 6 ), centerY + ( spanY << 6 ), centerX + ( spanX << 6 ), centerY - ( spanY << 6 ), 16, 64, color );
   }

   /**
    * Eight 64-int arrays form two sets of point x, point y, control x and control y. Each set also
    * has a 64-byte link list. A next index below zero ends a list.
    */
   static void initCurveBuffers()
   {
      lineBuffers = new int[ 8 ][];
      for( int i = 0; i < 8; i++ )
      {
         lineBuffers[ i ] = new int[ 64 ];
      }
      lineFlags = new byte[ 2 ][];
      for( int i = 0; i < 2; i++ )
      {
         lineFlags[ i ] = new byte[ 64 ];
      }
      bufferIndex = 0;
      swapCurveBuffers();
      curveLinkA[ 0 ] = ( byte )-1;
      // An empty alt list means the first call has nothing to average with.
      altCurveLinks[ 0 ] = -1;
   }

   private static void swapCurveBuffers()
   {
      int current = bufferIndex;
      curveLinkA = lineFlags[ current ];
      int base = current << 2;
      colorPalette = lineBuffers[ base++ ];
      curveY = lineBuffers[ base++ ];
      controlX = lineBuffers[ base++ ];
      controlY = lineBuffers[ base ];
      int other = 1 - bufferIndex;
      altCurveLinks = lineFlags[ other ];
      int otherBase = other << 2;
      altCurveX = lineBuffers[ otherBase++ ];
      altCurveY = lineBuffers[ otherBase++ ];
      altControlX = lineBuffers[ otherBase++ ];
      altControlY = lineBuffers[ otherBase ];
   }

   /**
    * Coordinates are in 1/64 pixel. Each new curve is averaged with the one from the previous
    * call, paired by list position. Averaging stops when either linked list ends.
    */
   static void drawCurvedLines( Graphics graphics, int x1, int y1, int x2, int y2, int spare1, int spare2, int spare3, int colorA, int colorB )
   {
      // A negative bufferIndex marks the buffers as not yet built.
      if( bufferIndex < 0 )
         initCurveBuffers();

      curveJitterX = 256;
      curveMaxLength = 512;

      colorPalette[ 0 ] = x1;
      curveY[ 0 ] = y1;
      controlX[ 0 ] = x1;
      controlY[ 0 ] = y1;
      curveLinkA[ 0 ] = 1;

      colorPalette[ 1 ] = x2;
      curveY[ 1 ] = y2;
      controlX[ 1 ] = x2;
      controlY[ 1 ] = y2;
      curveLinkA[ 1 ] = ( byte )-1;
      curvePointCount = 2;

      subdivideCurve( 0, 1, 1024 );

      Object ignored = null;
      Sprite sprite = sprites[ 0 ];
      byte ia = 0;
      byte ib = 0;
      for(; ; )
      {
         if( curveLinkA[ ia ] < 0 )
            break;
         if( altCurveLinks[ ib ] < 0 )
            break;
         byte na = curveLinkA[ ia ];
         byte nb = altCurveLinks[ ib ];

         curveY[ ia ] += altCurveY[ ib ];
         curveY[ ia ] >>= 1;
         controlX[ ia ] += altControlX[ ib ];
         controlX[ ia ] >>= 1;
         controlY[ ia ] += altControlY[ ib ];
         controlY[ ia ] >>= 1;
         colorPalette[ ia ] += altCurveX[ ib ];
         colorPalette[ ia ] >>= 1;
         ia = na;
         ib = nb;
      }
      byte cur = 0;
      for(; ; )
      {
         byte nxt;
         if( ( nxt = curveLinkA[ cur ] ) < 0 )
            break;
         graphics.setColor( colorA );
         graphics.drawLine( ( colorPalette[ cur ] >> 6 ) - cameraX3, ( curveY[ cur ] >> 6 ) - cameraY3, ( controlX[ nxt ] >> 6 ) - cameraX3, ( controlY[ nxt ] >> 6 ) - cameraY3 );
         graphics.setColor( colorB );
         graphics.drawLine( ( controlX[ cur ] >> 6 ) - cameraX3, ( controlY[ cur ] >> 6 ) - cameraY3, ( colorPalette[ nxt ] >> 6 ) - cameraX3, ( curveY[ nxt ] >> 6 ) - cameraY3 );
         sprite.drawFrame( 123, ( ( ( colorPalette[ nxt ] + controlX[ cur ] ) >> 1 ) >> 6 ) - cameraX3, ( ( ( curveY[ nxt ] + controlY[ cur ] ) >> 1 ) >> 6 ) - cameraY3,  0 );
         cur = nxt;
      }
      // Flipping the buffers makes this call's points the "alt" curve that the next call averages
      // against.
      bufferIndex = 1 - bufferIndex;
      swapCurveBuffers();
   }

   /**
    * Points fit in 64 slots, so indexes stay within a byte. Splitting stops once the Manhattan
    * length is 512 or less (8 pixels), and the random offset halves at each level: 1024, 512,
    * 256...
    */
   private static void subdivideCurve( int from, int to, int spread )
   {
      if( curvePointCount >= 64 )
         return;
      int ax = colorPalette[ from ];
      int ay = curveY[ from ];
      int bx = colorPalette[ to ];
      int by = curveY[ to ];
      if( ( Math.abs( bx - ax ) + Math.abs( by - ay ) ) <= curveMaxLength )
         return;
      int midX = ( ( ax + bx ) >> 1 ) + randomRange( -spread, spread );
      int midY = ( ( ay + by ) >> 1 ) + randomRange( -spread, spread );
      int ctrlX = midX + randomRange( -curveJitterX, curveJitterX );
      int ctrlY = midY + randomRange( -curveJitterX, curveJitterX );
      int newIdx = curvePointCount++;
      colorPalette[ newIdx ] = midX;
      curveY[ newIdx ] = midY;
      controlX[ newIdx ] = ctrlX;
      controlY[ newIdx ] = ctrlY;
      // Inserts the new point into the list between from and to.
      curveLinkA[ from ] = ( byte )newIdx;
      curveLinkA[ newIdx ] = ( byte )to;
      int half = spread >> 1;
      subdivideCurve( from, newIdx, half );
      subdivideCurve( newIdx, to, half );
   }

   public static void drawWalkingLine( Graphics graphics, int startX, int startY, int endX, int endY, int spare )
   {
      int curX = startX;
      int curY = startY;
      int dx = endX - curX;
      int dy = endY - curY;
      int dir;
      Sprite.setGraphics( graphics );
      // Walks in 12-direction steps until within Manhattan distance 11 of the end. Coordinates are
      // screen pixels with no camera offset.
      for( ; Math.abs( dx ) + Math.abs( dy ) > 11; dx = endX - curX, dy = endY - curY )
      {
         dir = angleToDirection( 12, dx, dy );
         // Values 61..99 pass, so about 39% of steps are nudged.
         if( randomInt( 100 ) > 60 )
            dir = ( dir + randomRange( -1, 1 ) + 12 ) % 12;
         graphics.setColor( 7829503 );
         graphics.drawLine( curX, curY, curX + dirDx[ dir ], curY + dirDy[ dir ] );
         curX += dirDx[ dir ];
         curY += dirDy[ dir ];
      }
      dir = angleToDirection( 12, dx, dy );
   }

   private static int nextRandom()
   {
      // 48-bit linear congruential step with the java.util.Random constants; returns the top 32
      // bits of the state.
      return ( int )( ( ( ( randomSeed = ( randomSeed * 25214903917L + 11L ) & 0xFFFFFFFFFFFFL ) ) >>> 16 ) );
   }

   public static final int randomInt( int bound )
   {
      return Math.abs( nextRandom() ) % bound;
   }

   /**
    * Result is in [min, max), so max is never returned. max equal to min divides by zero.
    */
   public static int randomRange( int min, int max )
   {
      return min + ( Math.abs( nextRandom() ) % ( max - min ) );
   }

   private static void initParticle( int i )
   {
      // Positions and velocity are 16.16 fixed point. Horizontal speed is within ±1 pixel per
      // step.
      particleX[ i ] = randomRange( 0, ScreenSize.screenWidth << 16 );
      particleY[ i ] = randomRange( 0, ScreenSize.screenHeight << 16 );
      particleVelX[ i ] = randomRange( -( 1 << 16 ), ( 1 << 16 ) );
      idleTimers[ i ] = randomRange( 8192, 131072 );
      particleLife[ i ] = randomRange( 50, 100 );
   }

   /**
    * The map is a grid of 10-pixel tiles. A tile hit stores the tile's rect in the shared
    * freeSlots array and sets hitIndex2 to -1. A sprite hit sets hitIndex2 to the sprite index.
    */
   public static boolean isTileBlocked( int x, int y )
   {
      int x2 = x;
      int y2 = y;
      boolean blocked = false;
      int tileX = x2 / 10;
      int tileY = y2 / 10;
      int tileIndex = (tileY * mapCols2) + tileX;
      // Points outside the map and tiles other than 0 and 8 block
      if (x2 < 0 || y2 < 0 || x2 >= mapWidth2 || y2 >= mapHeight2)
         blocked = true;
      else if (tempBuffer[tileIndex] != 0 && tempBuffer[tileIndex] != 8)
         blocked = true;

      if( blocked )
      {
         setRect( hitBox = GameScreen.freeSlots, tileX * 10, tileY * 10, 10, 10 );
         hitIndex2 = -1;
         return true;
      }
      if( hitsSprite( x, y ) )
         return true;
      return false;
   }

   /**
    * Bounds are half-open: right and bottom are excluded, unlike containsPoint. The first sprite
    * in array order wins.
    */
   private static boolean hitsSprite( int x, int y )
   {
      for( int idx = 0; idx < spriteCount; idx++ )
      {
         int[] rect;
         if( ( rect = sprites2[ idx ].getBounds() ) != null )
         {
            if( ( ( x >= rect[ 0 ] ) && ( x < rect[ 2 ] ) ) && ( ( y >= rect[ 1 ] ) && ( y < rect[ 3 ] ) ) )
            {
               hitBox = rect;
               hitIndex2 = idx;
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Touching edges don't count. Sprites are tested before tiles, and tiles use mask 3.
    */
   public static boolean hitsSpriteRect( int x1, int y1, int x2, int y2 )
   {
      int top = y1;
      int bottom = y2;
      int left = x1;
      int right = x2;
      for( int idx = 0; idx < spriteCount; idx++ )
      {
         int[] rect;
         if( ( rect = sprites2[ idx ].getBounds() ) != null )
         {
            if( ( ( right > rect[ 0 ] ) && ( left < rect[ 2 ] ) ) && ( ( bottom > rect[ 1 ] ) && ( top < rect[ 3 ] ) ) )
            {
               hitBox = rect;
               hitIndex2 = idx;
               return true;
            }
         }
      }
      if( hitsTileRect( x1, y1, x2, y2, 3 ) )
      {
         return true;
      }
      return false;
   }

   /**
    * x2 and y2 are exclusive. x1 5 and x2 25 give columns 0..2. The ranges are clamped to the map,
    * and a tile blocks if any mask bit is set.
    */
   public static boolean hitsTileRect( int x1, int y1, int x2, int y2, int mask )
   {
      int leftCol = x1 / 10;
      int rightCol = ( ( x2 - 1 ) / 10 ) + 1;
      int topRow = y1 / 10;
      int bottomRow = ( ( y2 - 1 ) / 10 ) + 1;
      
      if( leftCol < 0 )
         leftCol = 0;
      
      if( rightCol < 0 )
         rightCol = 0;
      
      if( leftCol > mapCols2 )
         leftCol = mapCols2;
      
      if( rightCol > mapCols2 )
         rightCol = mapCols2;
      
      if( topRow < 0 )
         topRow = 0;
      
      if( bottomRow < 0 )
         bottomRow = 0;
      
      if( topRow > mapRows )
         topRow = mapRows;
      
      if( bottomRow > mapRows )
         bottomRow = mapRows;

      int idx = topRow * mapCols2 + leftCol;
      // Moves idx from past rightCol to leftCol of the next row.
      int skip = mapCols2 + leftCol - rightCol;
      for( int row = topRow; row < bottomRow; row++ )
      {
         for( int col = leftCol; col < rightCol; col++ )
         {
            if( ( tempBuffer[ idx ] & mask ) != 0 )
            {
               setRect( hitBox = GameScreen.freeSlots, col * 10, row * 10, 10, 10 );
               hitIndex2 = -1;
               return true;
            }
            idx++;
         }
         idx += skip;
      }
      return false;
   }
}
