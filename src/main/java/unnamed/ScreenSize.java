package unnamed;

public interface ScreenSize {
    /**
     * Initialized in declaration order, so fields below see these values; width 240, height 320.
     */
    int screenWidth   = 240;
    int screenHeight  = 320;
    
    int contentWidth  = screenWidth;
    int contentHeight = screenHeight;
    
    int innerWidth    = contentWidth;
    /**
     * Leaves a 32-pixel strip: 320 - 32 = 288.
     */
    int innerHeight   = contentHeight - 32;
    /**
     * The play field: the screen less the bottom strip.
     */
    int viewWidth     = innerWidth;
    int viewHeight    = innerHeight;
}
