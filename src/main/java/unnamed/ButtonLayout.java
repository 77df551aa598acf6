package unnamed;

public interface ButtonLayout {
    /**
     * Interface fields are static final and read ScreenSize once at class initialization; with
     * 240x320 this gives the snapped card 140, the face-down pile 80 and the face-up pile 160.
     */
    int snapCardX     = ScreenSize.screenWidth / 2 + 20;
    int faceDownPileX = ScreenSize.screenWidth / 2 - 40;
    int faceUpPileX   = ScreenSize.screenWidth / 2 + 40;
    int pileBaseY     = ScreenSize.screenHeight / 2 + 20;
    int playerPairsY  = ScreenSize.screenHeight - 15;
    int halfWidth     = ScreenSize.screenWidth / 2;
    int halfWidthAlt  = ScreenSize.screenWidth / 2;
    int footerY       = PanelLayout.lowerPanelY + 44 - 15;
}
