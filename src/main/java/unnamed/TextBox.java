package unnamed;

interface TextBox {
    /**
     * Height that list texts are paged into, and the width they wrap to.
     */
    int itemViewHeight = 200;
    int itemWrapWidth  = ScreenSize.screenWidth - 40;
}
