package unnamed;

/**
 * Example: a 176 x 208 screen gives width 156 and height 118.
 */
interface Screen {
    /**
     * The chapter intro page: wrap width, and the height between the title and the soft keys.
     */
    int width  = ScreenSize.screenWidth - 20;
    int height = ScreenSize.screenHeight - 90;
}
