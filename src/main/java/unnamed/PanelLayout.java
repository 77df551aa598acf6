/*
 * Panel widths and the lower panel's top, fixed from the screen size when the interface
 * initializes.
 */
package unnamed;

interface PanelLayout {
    int upperWrapWidth      = ScreenSize.screenWidth;
    int panelWidth          = ScreenSize.screenWidth;
    /**
     * With the 320-pixel screen height this is 232, so ButtonLayout's footer row lands at 261.
     */
    int lowerPanelY         = ScreenSize.screenHeight - 88;
    int lowerWrapWidth      = ScreenSize.screenWidth;
    int lowerPortraitBottom = LayoutMetrics.baseOffset;
    int pagedWrapWidth      = ScreenSize.screenWidth; 
}
