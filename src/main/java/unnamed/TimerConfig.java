package unnamed;

interface TimerConfig {
    /**
     * Visible height and wrap width of the scrolling text list.
     */
    int menuHeight = MenuLayout.height - 10;
    /**
     * Twenty pixels narrower than the screen: a 240-wide screen wraps at 220.
     */
    int wrapWidth  = ScreenSize.screenWidth - 20;
}
