package unnamed;

/**
 * A 320-pixel screen gives 60; a screen under 200 pixels gives a negative top.
 */
interface RowMetrics {
    /**
     * Top of the 200-pixel text page centred on the screen.
     */
    int listTop = (ScreenSize.screenHeight - 200) / 2;
}
