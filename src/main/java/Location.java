/**
 * Position of one falling ball; tick moves it down the screen.
 */
class Location {
    int x;
    int y;

    /**
     * Leaves the ball at 0, 0 until x and y are set.
     */
    Location() {
    }

    Location(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void tick() {
        // 5 pixels, under Roger's 25-pixel hit band, so that no ball skips over him between paints.
        y += 5;
    }
}
