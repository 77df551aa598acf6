package unnamed;

interface Coords {
    /**
     * Where the camera looks on the title scene.
     */
    int x = ScreenSize.screenWidth / 2;
    int y = ScreenSize.screenHeight / 2;
}
