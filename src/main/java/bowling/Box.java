/*
 * Holds a rectangle as four unsigned 16-bit values stored in char fields.
 */
package bowling;

// Rectangle bounds

class Box {
    char left;
    char top;
    char width;
    char height;
}
