/*
 * Holds one constant, frameY, set to DialogLayout.top, so both always share one vertical position.
 */
package unnamed;

interface LetterboxLayout {
    int frameY = DialogLayout.top;
}
