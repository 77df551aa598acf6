package unnamed;

public interface ScreenSize {
    /**
     * Initialized in declaration order, so fields below see these values; width 240, height 320.
     */
    int screenWidth   = computeScreenWidth();
    int screenHeight  = computeScreenHeight();
    
    static int computeScreenWidth() {
        return 240;
    }

    static int computeScreenHeight() {
        return 320;
    }
    
    int contentWidth  = screenWidth;
    int contentHeight = screenHeight;
    
    int innerWidth    = contentWidth;
    /**
     * Leaves a 32-pixel strip: 320 - 32 = 288.
     */
    int innerHeight   = contentHeight - 32;
}
