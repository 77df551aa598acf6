package unnamed;

interface PanelLayout {
    int panelLeftX   = ScreenSize.screenWidth;
    int panelWidth   = ScreenSize.screenWidth;
    /**
     * With height 320 this is 232; ButtonLayout.footerY adds 29, giving 261.
     */
    int panelTopY    = ScreenSize.screenHeight - 88;
    int panelCenterX = ScreenSize.screenWidth;
    int panelOffsetX = LayoutMetrics.baseOffset;
    int panelRightX  = ScreenSize.screenWidth; 
}
