package unnamed;

/**
 * Example: a 320-pixel screen leaves 220 pixels for the list.
 */
interface MenuLayout {
    /**
     * Height of the list band between the 50-pixel bars at the top and the bottom.
     */
    int height = ScreenSize.screenHeight - 100;
}
