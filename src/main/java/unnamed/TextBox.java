package unnamed;

interface TextBox {
    /**
     * Height that list texts are paged into, and the width they wrap to.
     */
    int tickRate   = 200;
    int tickOffset = ScreenSize.screenWidth - 40;
}
