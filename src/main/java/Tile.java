/**
 * One tile on the board: its kind, 0..27, and the grid cell it stands in.
 */
class Tile {
    int kind;
    int col;
    int row;

    Tile(int kind, int col, int row) {
        this.kind = kind;
        this.col = col;
        this.row = row;
    }
}
