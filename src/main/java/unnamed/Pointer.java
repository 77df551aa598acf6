package unnamed;

/**
 * Integer halves: a 175-pixel-wide screen puts x at 87.
 */
interface Pointer {
    /**
     * Start of the aiming pointer: the middle of the screen.
     */
    int x = ScreenSize.screenWidth / 2;
    int y = ScreenSize.screenHeight / 2;
}
