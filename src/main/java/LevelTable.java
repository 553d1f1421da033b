/**
 * Writes fixed values into Settings.heights for nine indices; setRow stores one value into each of
 * the three outer slots, casting each one to short.
 */
public final class LevelTable {
    static void fillTable() {
        setRow(0, 50, 45, 40);
        setRow(2, 70, 65, 60);
        setRow(3, 60, 50, 45);
        setRow(4, 100, 70, 45);
        setRow(5, 70, 50, 35);
        setRow(6, 80, 60, 55);
        setRow(8, 35, 30, 25);
        setRow(9, 50, 45, 45);
        setRow(16, 100, 60, 25);
    }

    private static void setRow(int index, int first, int second, int third) {
        Settings.heights[0][index] = (short)first;
        Settings.heights[1][index] = (short)second;
        Settings.heights[2][index] = (short)third;
    }
}
