package unnamed;

/**
 * Follows the full screen height; nothing is taken off for soft keys.
 */
interface LayoutMetrics {
    /**
     * Bottom edge of the lower speaker portrait, drawn bottom-anchored: the foot of the screen.
     */
    int baseOffset = ScreenSize.screenHeight;
}
