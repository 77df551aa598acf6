/*
 * Holds a single width constant, twenty pixels narrower than the screen.
 */
package unnamed;

interface Config {
    int wrapWidth = ScreenSize.screenWidth - 20;
}
