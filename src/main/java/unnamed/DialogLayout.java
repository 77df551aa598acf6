package unnamed;

interface DialogLayout {
    /**
     * The caption bar sits on the last 32 pixels; its title and subtitle are bottom-anchored.
     */
    int top       = ScreenSize.screenHeight - 32;
    int titleX    = ScreenSize.screenWidth / 2;
    /**
     * The title's bottom sits 14 pixels above the subtitle's, both centred.
     */
    int titleY    = ScreenSize.screenHeight - 16;
    int subtitleX = ScreenSize.screenWidth / 2;
    int subtitleY = ScreenSize.screenHeight - 2;
}
