package unnamed;

public interface ButtonLayout {
    /**
     * Interface fields are static final and read ScreenSize once at class initialization; with
     * 240x320 this gives left 140, right 80, center 160.
     */
    int leftButtonX   = ScreenSize.screenWidth / 2 + 20;
    int rightButtonX  = ScreenSize.screenWidth / 2 - 40;
    int centerButtonX = ScreenSize.screenWidth / 2 + 40;
    int topRowY       = ScreenSize.screenHeight / 2 + 20;
    int bottomRowY    = ScreenSize.screenHeight - 15;
    int halfWidth     = ScreenSize.screenWidth / 2;
    int halfWidthAlt  = ScreenSize.screenWidth / 2;
    int footerY       = PanelLayout.panelTopY + 44 - 15;
}
