/**
 * Holds a fixed pool of up to 200 records parsed from short arrays, each with a position, ids,
 * size, speed, flags and hit values. reset empties the pool by zeroing count, addFromData appends
 * while room remains, and findById scans it for the uid read from element 1.
 */
public final class FrameData {
    private static int count;
    private static FrameData[] points = new FrameData[200];

    public int id;
    public int nextId;
    public int srcY;
    public int width;
    public int height;
    public int speed;
    public int hitY;
    public int hitWidth;
    private int uid;
    public int flags = 0;
    public int posX;
    public int posY;

    public FrameData() {
        this.posX = -1;
        this.posY = -1;
    }

    public FrameData(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    static FrameData findById(int id) {
        if (count > 0) {
            for (int i = 0; i < count; ++i)
                if (points[i].uid == id) return points[i];
            return null;
        }
        return null;
    }

    public static void reset() { count = 0; }

    public static void addFromData(short[] data) {
        // Records past 200 are dropped silently.
        if (count < 200) {
            FrameData f = new FrameData();
            // Positions are shifted left 8 bits, so a value of 10 becomes 2560.
            f.posX = data[2] << 8;
            f.posY = data[3] << 8;
            f.uid = data[1];
            f.id = data[4];
            f.nextId = data[5];
            f.srcY = data[6];
            f.flags = data[7];
            f.width = data[8];
            f.height = data[9];
            f.speed = data[10];
            f.hitY = data[11];
            f.hitWidth = data[12];
            points[count] = f;
            ++count;
        }
    }
}
