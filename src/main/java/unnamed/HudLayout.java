package unnamed;

/**
 * Example: on a 320-pixel screen, 320 - 100 - 10 = 210.
 */
interface HudLayout {
    /**
     * Lowest row of the scrolling list, measured from the top bar.
     */
    int menuBottom = MenuLayout.height - 10;
}
