/*
 * Loads sprite records from a data stream and draws them with MIDP Graphics on a 240 by 400
 * screen. Kind 162 takes its palette and per-frame sizes from a resource file, then draws whole
 * frames: either frames cut in advance by createCache from numbered PNG sheets, or, for some draw
 * types, regions cropped from goalie sheets. Kinds 159 to 161 instead build each frame from
 * rectangular parts of one shared image through drawFrame. read must run before draw; for kind
 * 162, createCache must also run before draws that use cached frames, and clearCache releases
 * them. The palette, colour tables, shared images and goalie sheets are static and shared by every
 * instance.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

    public static SpriteSheet[] instances;
    /**
     * One image per non-162 kind, indexed by kind minus 159 and shared by all instances of that
     * kind, so each PNG is loaded once.
     */
    private static Image[] frameImages = new Image[6];
    /**
     * Set to the instance whose read first loaded the shared palette from the player resource.
     */
    public static SpriteSheet player;
    private int kind;
    /**
     * Kind minus 159; kinds 159 to 161 map to slots 0 to 2 of frameImages.
     */
    private int imageIndex;
    private short imageWidth;
    private short imageHeight;
    /**
     * Four shorts per region: x, y, width and height within the shared image, in the order read
     * stores them.
     */
    private short[] regions;
    /**
     * One array per frame with four shorts per part: region index, flip flags, x offset and y
     * offset; drawFrame walks each array in steps of four.
     */
    private short[][] frames;
    /**
     * Four bytes per kind-162 frame: width and height as unsigned bytes, then x and y draw offsets
     * as signed bytes.
     */
    private byte[] spriteData;
    /**
     * Its length is the kind-162 frame count, which sizes cachedImages in createCache.
     */
    private int[] spriteKeys;
    private short[] goalieData;
    private byte[] goalieBytes;
    /**
     * Frames cut by createCache, indexed by frame number; null before createCache runs and again
     * after clearCache.
     */
    private Image[] cachedImages;
    /**
     * Each entry is a list of 16-bit values that read assembles low byte first.
     */
    public short[][] sequences;
    private static int pageCount;
    /**
     * Holds 32 entries per page, with page p starting at p * 32; being static, it is filled by the
     * first loadPalette and then shared.
     */
    private static short[] palette;
    /**
     * Six tables of 32 ARGB values each, filled by buildColorTable from palette pages.
     */
    private static int[][] colorTable = new int[6][32];
    /**
     * Filled lazily in draw; only slots 0 and 1 are ever loaded there.
     */
    private static Image[] goalieSheets = new Image[8];
    /**
     * Left edge of each kind-162 frame on its sheet, indexed by frame; the run restarts at 1 at
     * each new sheet row.
     */
    private static int[] frameLefts = new int[] {
        1, 19, 36, 52, 70, 88, 106, 126, 144, 163,
        178, 194, 210, 1, 18, 32, 49, 67, 87, 106,
        123, 140, 160, 179, 198, 217, 1, 23, 43, 64,
        82, 105, 125, 142, 165, 186, 211, 1, 23, 53,
        76, 100, 114, 141, 170, 193, 211, 1, 21, 42,
        61, 91, 106, 126, 145, 164, 180, 195, 211, 1,
        22, 38, 56, 80, 100, 119, 138, 157, 178, 198,
        216, 1, 24, 50, 74, 96, 116, 134, 154, 172,
        188, 208, 1, 21, 41, 59, 81, 99, 119, 139,
        156, 178, 198, 216, 1, 19, 39, 57, 74, 99,
        126, 149, 170, 188, 208, 225, 1, 12, 24, 36,
        46, 58, 69, 81, 104, 124, 141, 158, 179, 200,
        215, 1, 28, 54, 70, 92, 117, 140, 158, 181,
        205, 226, 1, 25, 49, 74, 92, 108, 120, 132,
        144, 157, 168, 181, 193, 205, 1, 25, 43, 66,
        83, 101, 120, 139, 159, 176, 200, 216, 1, 22,
        40, 61, 81, 102, 120, 140, 163, 189, 210, 1,
        15, 38, 63, 91, 117, 140, 170, 197, 1, 27,
        57, 86, 112, 130, 146, 172, 195, 221, 1, 21,
        39, 60, 80, 105, 126, 144, 166, 189, 215, 1,
        22, 42, 66, 93, 116, 142, 165, 187, 214, 1,
        21, 43, 63, 86, 107, 125, 145, 167, 183, 203,
        1, 25, 42, 55, 73, 88, 112, 137, 157, 183,
        206, 220, 1, 19, 45, 64, 84, 103, 121, 136,
        151, 169, 194, 214, 1, 17, 37, 58, 80, 96,
        111, 141, 170, 190, 1, 35, 68, 92, 111, 137,
        161, 181, 201, 1, 21, 39, 55, 77, 96, 116,
        137, 155, 183, 1, 34, 68, 101, 126, 160, 200,
        1, 39, 66, 97, 131, 169, 208, 1, 22, 40,
        58, 77, 95, 117, 142, 162, 181, 196, 210, 1,
        21, 37, 57, 80, 104, 126, 150, 169, 191, 212,
        1, 21, 36, 54, 70, 89, 104, 116, 131, 148,
        171, 196, 1, 23, 47, 72, 95, 121, 145, 170,
        191, 215, 1, 25, 48, 69, 87, 105, 126, 145,
        169, 189, 211, 1, 16, 31, 49, 67, 82, 97,
        112, 129, 144, 164, 183, 202, 218, 1, 25, 46,
        66, 82, 101, 122, 142, 160, 181, 205, 1, 19,
        40, 65, 85, 99, 123, 146, 167, 184, 205, 1,
        21, 34, 58, 74, 90, 108, 127, 149, 173, 197,
        1, 25, 47, 65, 84, 103, 117, 133, 149, 171,
        195, 1, 27, 48, 73, 93, 110, 134, 155, 176,
        196, 217, 1, 21, 36, 53, 69, 84, 99, 114,
        129
    };
    /**
     * Widths that draw uses to cull, place and crop kind-162 frames; createCache takes its crop
     * widths from spriteData instead.
     */
    private static byte[] frameWidths = new byte[] {
        17, 16, 15, 17, 17, 17, 19, 17, 18, 14,
        15, 15, 17, 16, 13, 16, 17, 19, 18, 16,
        16, 19, 18, 18, 18, 17, 21, 19, 20, 17,
        22, 19, 16, 22, 20, 24, 17, 21, 29, 22,
        23, 13, 26, 28, 22, 17, 19, 19, 20, 18,
        29, 14, 19, 18, 18, 15, 14, 15, 17, 20,
        15, 17, 23, 19, 18, 18, 18, 20, 19, 17,
        20, 22, 25, 23, 21, 19, 17, 19, 17, 15,
        19, 16, 19, 19, 17, 21, 17, 19, 19, 16,
        21, 19, 17, 19, 17, 19, 17, 16, 24, 26,
        22, 20, 17, 19, 16, 10, 10, 11, 11, 9,
        11, 10, 11, 22, 19, 16, 16, 20, 20, 14,
        17, 26, 25, 15, 21, 24, 22, 17, 22, 23,
        20, 13, 23, 23, 24, 17, 15, 11, 11, 11,
        12, 10, 12, 11, 11, 20, 23, 17, 22, 16,
        17, 18, 18, 19, 16, 23, 15, 21, 20, 17,
        20, 19, 20, 17, 19, 22, 25, 20, 16, 13,
        22, 24, 27, 25, 22, 29, 26, 25, 25, 29,
        28, 25, 17, 15, 25, 22, 25, 18, 19, 17,
        20, 19, 24, 20, 17, 21, 22, 25, 19, 20,
        19, 23, 26, 22, 25, 22, 21, 26, 25, 19,
        21, 19, 22, 20, 17, 19, 21, 15, 19, 14,
        23, 16, 12, 17, 14, 23, 24, 19, 25, 22,
        13, 19, 17, 25, 18, 19, 18, 17, 14, 14,
        17, 24, 19, 17, 15, 19, 20, 21, 15, 14,
        29, 28, 19, 17, 33, 32, 23, 18, 25, 23,
        19, 19, 20, 19, 17, 15, 21, 18, 19, 20,
        17, 27, 33, 32, 33, 32, 24, 33, 39, 36,
        37, 26, 30, 33, 37, 38, 17, 20, 17, 17,
        18, 17, 21, 24, 19, 18, 14, 13, 16, 19,
        15, 19, 22, 23, 21, 23, 18, 21, 20, 16,
        19, 14, 17, 15, 18, 14, 11, 14, 16, 22,
        24, 22, 21, 23, 24, 22, 25, 23, 24, 20,
        23, 21, 23, 22, 20, 17, 17, 20, 18, 23,
        19, 21, 14, 14, 14, 17, 17, 14, 14, 14,
        16, 14, 19, 18, 18, 15, 20, 23, 20, 19,
        15, 18, 20, 19, 17, 20, 23, 20, 17, 20,
        24, 19, 13, 23, 22, 20, 16, 20, 24, 19,
        12, 23, 15, 15, 17, 18, 21, 23, 23, 23,
        23, 21, 17, 18, 18, 13, 15, 15, 21, 23,
        20, 25, 20, 24, 19, 16, 23, 20, 20, 19,
        20, 20, 19, 14, 16, 15, 14, 14, 14, 14,
        14
    };
    /**
     * Top edge of each frame. Rows are 43 pixels apart (1, 44, 87 and so on), and the value drops
     * back to 1 at frames 82, 169, 244, 310 and 390, the same thresholds createCache uses to
     * switch sheets.
     */
    private static int[] frameTops = new int[] {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 44, 44, 44, 44, 44, 44, 44,
        44, 44, 44, 44, 44, 44, 87, 87, 87, 87,
        87, 87, 87, 87, 87, 87, 87, 130, 130, 130,
        130, 130, 130, 130, 130, 130, 130, 173, 173, 173,
        173, 173, 173, 173, 173, 173, 173, 173, 173, 216,
        216, 216, 216, 216, 216, 216, 216, 216, 216, 216,
        216, 259, 259, 259, 259, 259, 259, 259, 259, 259,
        259, 259, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 44, 44, 44, 44, 44, 44,
        44, 44, 44, 44, 44, 44, 87, 87, 87, 87,
        87, 87, 87, 87, 87, 87, 87, 87, 87, 87,
        87, 130, 130, 130, 130, 130, 130, 130, 130, 130,
        130, 130, 173, 173, 173, 173, 173, 173, 173, 173,
        173, 173, 173, 173, 173, 173, 216, 216, 216, 216,
        216, 216, 216, 216, 216, 216, 216, 216, 259, 259,
        259, 259, 259, 259, 259, 259, 259, 259, 259, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 44, 44,
        44, 44, 44, 44, 44, 44, 44, 44, 87, 87,
        87, 87, 87, 87, 87, 87, 87, 87, 87, 130,
        130, 130, 130, 130, 130, 130, 130, 130, 130, 173,
        173, 173, 173, 173, 173, 173, 173, 173, 173, 173,
        216, 216, 216, 216, 216, 216, 216, 216, 216, 216,
        216, 216, 259, 259, 259, 259, 259, 259, 259, 259,
        259, 259, 259, 259, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 44, 44, 44, 44, 44, 44,
        44, 44, 44, 87, 87, 87, 87, 87, 87, 87,
        87, 87, 87, 130, 130, 130, 130, 130, 130, 130,
        173, 173, 173, 173, 173, 173, 173, 216, 216, 216,
        216, 216, 216, 216, 216, 216, 216, 216, 216, 259,
        259, 259, 259, 259, 259, 259, 259, 259, 259, 259,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 44, 44, 44, 44, 44, 44, 44, 44,
        44, 44, 87, 87, 87, 87, 87, 87, 87, 87,
        87, 87, 87, 130, 130, 130, 130, 130, 130, 130,
        130, 130, 130, 130, 130, 130, 130, 173, 173, 173,
        173, 173, 173, 173, 173, 173, 173, 173, 216, 216,
        216, 216, 216, 216, 216, 216, 216, 216, 216, 259,
        259, 259, 259, 259, 259, 259, 259, 259, 259, 259,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 44, 44, 44, 44, 44, 44, 44, 44, 44,
        44, 44, 87, 87, 87, 87, 87, 87, 87, 87,
        87
    };
    /**
     * Left edges on the goalie sheets, indexed by frame; they restart at 1 at frame 73, where draw
     * switches to the second goalie sheet.
     */
    private static int[] goalieLefts = new int[] {
        1, 19, 39, 55, 73, 93, 113, 133, 158, 182,
        205, 1, 24, 42, 57, 72, 86, 101, 124, 144,
        169, 191, 213, 1, 20, 40, 60, 80, 100, 118,
        138, 159, 178, 196, 216, 1, 19, 39, 58, 75,
        97, 116, 133, 154, 173, 189, 207, 1, 22, 48,
        67, 83, 101, 116, 131, 150, 173, 194, 1, 19,
        45, 85, 123, 158, 195, 214, 1, 21, 44, 69,
        96, 136, 175, 1, 38, 58, 74, 94, 117, 141,
        156, 174, 198, 1, 28, 51, 74, 95, 113, 132,
        152, 179, 1, 40, 75, 112, 131, 151, 171, 194,
        1, 28, 67, 106, 143, 180, 200, 216, 1, 24
    };
    /**
     * Rows sit 43 pixels apart, matching the fixed crop height of 43 that draw uses for goalie
     * frames.
     */
    private static int[] goalieTops = new int[] {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 44, 44, 44, 44, 44, 44, 44, 44, 44,
        44, 44, 44, 87, 87, 87, 87, 87, 87, 87,
        87, 87, 87, 87, 87, 130, 130, 130, 130, 130,
        130, 130, 130, 130, 130, 130, 130, 173, 173, 173,
        173, 173, 173, 173, 173, 173, 173, 173, 216, 216,
        216, 216, 216, 216, 216, 216, 259, 259, 259, 259,
        259, 259, 259, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 44, 44, 44, 44, 44, 44, 44,
        44, 44, 87, 87, 87, 87, 87, 87, 87, 87,
        130, 130, 130, 130, 130, 130, 130, 130, 173, 173
    };
    private static int[] goalieWidths = new int[] {
        17, 19, 15, 17, 19, 19, 19, 24, 23, 22,
        22, 22, 17, 14, 14, 13, 14, 22, 19, 24,
        21, 21, 14, 18, 19, 19, 19, 19, 17, 19,
        20, 18, 17, 19, 18, 17, 19, 18, 16, 21,
        18, 16, 20, 18, 15, 17, 19, 20, 25, 18,
        15, 17, 14, 14, 18, 22, 20, 30, 17, 25,
        39, 37, 34, 36, 18, 19, 19, 22, 24, 26,
        39, 38, 36, 36, 19, 15, 19, 22, 23, 14,
        17, 23, 18, 26, 22, 22, 20, 17, 18, 19,
        26, 40, 38, 34, 36, 18, 19, 19, 22, 24,
        26, 38, 38, 36, 36, 19, 15, 19, 22, 23
    };
              
    /**
     * For kind 162, only the kind and the sequence block come from this stream, and everything
     * else comes from a resource file. Other kinds read their regions and frames from the stream,
     * followed by the same sequence block.
     */
    public final void read(DataInputStream data) {

        try {
            this.kind = data.readUnsignedShort();
            this.imageIndex = this.kind - 159;      
            // The first kind-162 record loads the player resource and builds the six colour
            // tables. Every later one finds palette already set and loads the goalie resource
            // instead, which skips the palette pages and keeps only its own frame data.
            if (this.kind == 162) {                 
                if (palette == null) {                                              
                    loadPalette("/PLAYER");             
                    player = this;
                    // Arguments are the table slot, then the pages for the main, second, third and
                    // fourth entry ranges, as laid out in buildColorTable.
                    buildColorTable(0, 19, 0, 0, 0);  
                    buildColorTable(1, 19, 4, 4, 4);      
                    buildColorTable(2, 6, 7, 7, 6);     
                    buildColorTable(3, 22, 22, 22, 22);
                    buildColorTable(4, 21, 6, 6, 6);       
                    buildColorTable(5, 20, 20, 20, 20);
                } else {                                                           
                    loadPalette("/GOALIE");          
                }      
            } else {
                // The image slot is filled only once, so later records of the same kind reuse the
                // loaded image.
                if (frameImages[this.imageIndex] == null) {
                    if (this.kind == 159) {
                        frameImages[this.imageIndex] = Image.createImage("/crowd.png");
                    } else if (this.kind == 160) {
                        frameImages[this.imageIndex] = Image.createImage("/arrow.png");
                    } else if (this.kind == 161) {
                        frameImages[this.imageIndex] = Image.createImage("/net.png");
                    }
                }
                // Stored so that drawFrame can trim regions to the image bounds without querying
                // the image.
                this.imageWidth = (short) frameImages[this.imageIndex].getWidth();
                this.imageHeight = (short) frameImages[this.imageIndex].getHeight();
                
                int l = data.readUnsignedShort();
                // Four shorts per region; for example l = 3 allocates 12 entries, with region 2
                // starting at index 8.
                this.regions = new short[l << 2];
                for (int i = 0; i < l; i++) {
                    this.regions[i << 2] = (short) data.readUnsignedShort();
                    this.regions[(i << 2) + 1] = (short) data.readUnsignedShort();
                    this.regions[(i << 2) + 2] = (short) data.readUnsignedByte();
                    this.regions[(i << 2) + 3] = (short) data.readUnsignedByte();
                }
                l = data.readUnsignedShort();
                this.frames = new short[l][];
                for (int i = 0; i < l; i++) {
                    // Two bytes at the start of each frame are skipped and not stored.
                    data.skipBytes(2);
                    int partCount = data.readUnsignedByte();
                    this.frames[i] = new short[partCount << 2];
                    // partCount << 2 shorts per frame, one group of four per part; a frame with
                    // zero parts gets an empty array and draws nothing.
                    for (int j = 0; j < (partCount << 2); j++) {
                        this.frames[i][j] = (short) data.readUnsignedShort();
                    }
                }
            }
            int sequenceCount = data.readUnsignedShort();
            this.sequences = new short[sequenceCount][];
            for (int sequenceIndex = 0; sequenceIndex < sequenceCount; sequenceIndex++) {
                // One byte before each sequence's length is skipped.
                data.skipBytes(1);
                int length = data.readUnsignedByte();
                this.sequences[sequenceIndex] = new short[length];
                for (int j = 0; j < length; j++) {
                    int low = data.readUnsignedByte();
                    int high = data.readUnsignedByte();
                    // Values are stored low byte first: low 0x34 with high 0x12 gives 0x1234.
                    this.sequences[sequenceIndex][j] = (short) ((high << 8) + low);
                }
            }
                        
        } catch (Throwable th) {
            // Any failure, checked IOException included, leaves read as an unchecked throw, so
            // read declares no exceptions; fields set before the failure keep their values.
            throw rethrow(th); 
        }
    }

    /**
     * Reads a resource header, then the 32-colour palette pages (stored only the first time), then
     * per-frame data into this instance. Bytes between header fields are skipped unread.
     */
    private void loadPalette(String str) throws IOException {

        // The resource is looked up through the String class, and the leading slash makes the path
        // absolute.
        DataInputStream data = new DataInputStream(str.getClass().getResourceAsStream(str));
        data.skipBytes(4);        
        // Static, so each call overwrites it.
        pageCount = data.readUnsignedByte();                    
        data.readInt();        
        // A count of 32-colour pages; after the palette block the same variable is reused for the
        // frame count.
        int paletteIndex = data.readUnsignedByte();
        data.skip(1L);
        if (palette == null) {                
            // 32 shorts per page; for example 20 pages give 640 entries.
            palette = new short[paletteIndex << 5];
            for (int palI = 0; palI < paletteIndex; ++palI) {                                       
                for (int cI = 0; cI < 32; ++cI) {                                                                             
                    short paletteS = (short) data.readUnsignedShort();
                    // Any entry whose top four bits are all clear is replaced by 0, whatever its
                    // lower bits were.
                    if ((paletteS & 0xf000) == 0) { paletteS = 0x0000; }                              
                    palette[(palI << 5) + cI] = paletteS;
                }                                        
            }
        } else {
            // palette already loaded: skip its entries
            for (int palI = 0; palI < paletteIndex; ++palI) {                                                                                                                       
                // The entries still have to be consumed to reach the frame data that follows them.
                for (int cI = 0; cI < 32; ++cI) {                    
                    data.readUnsignedShort();                    
                }                                        
            }          
        }

        paletteIndex = data.readUnsignedShort();
        // Four bytes per frame, in the layout described at spriteData.
        this.spriteData = new byte[paletteIndex << 2];
        data.readFully(this.spriteData);    
        this.spriteKeys = new int[paletteIndex];                
        for (int spI = 0; spI < paletteIndex; ++spI) {
            this.spriteKeys[spI] = data.readInt();
        }
        
        // This compares references; it matches because read passes the same interned "/GOALIE"
        // literal.
        if (str == "/GOALIE") {
            this.goalieData = new short[paletteIndex];
            int currentPage = 0;
            for (currentPage = 0; currentPage < paletteIndex; ++currentPage) {
                this.goalieData[currentPage] = data.readShort();                
            }      
            // A fixed block of 2242 bytes follows the per-frame shorts.
            this.goalieBytes = new byte[2242];        
            data.readFully(this.goalieBytes);       
        }
        
        data.close();
    }

    /**
     * Fills one 32-entry table from palette pages. The target page supplies entries 0 to 1, 10 to
     * 20 and 30 to 31; the secondary page supplies 2 to 9, the fourth page 21 to 23 and the third
     * page 24 to 29.
     */
    public static void buildColorTable(int tableIndex, int targetPalette, int secondaryPalette, int thirdPalette, int fourthPalette) {

        int i;
        
        // Targets -1 and -3 fill every entry with opaque black or opaque grey, make entry 31
        // transparent, and return before any palette page is read.
        if (targetPalette == -1) {

            for (int i1 = 0; i1 < 32; ++i1) {
                colorTable[tableIndex][i1] = 0xFF000000;
            }
            colorTable[tableIndex][31] = 0x00000000;
            return;
        } else if (targetPalette == -3) {

            for (int i1 = 0; i1 < 32; ++i1) {
                colorTable[tableIndex][i1] = 0xFF5f5f5f;
            }
            colorTable[tableIndex][31] = 0x00000000;
            return;
        }

        // Target -2 clears every entry to transparent, but the pages below still fill entries 2 to
        // 9 and 21 to 29.
        if (targetPalette == -2) {
            for (i = 0; i < 32; ++i) {
                colorTable[tableIndex][i] = 0x00000000;
            }
        } else {
            for (i = 0; i < 2; ++i) {
                // Entry i of page p is palette[p * 32 + i], and each value goes through
                // GameUtil.toArgb before it is stored.
                colorTable[tableIndex][i] = GameUtil.toArgb(palette[(targetPalette << 5) + i]);
            }

            for (i = 10; i < 21; ++i) {
                colorTable[tableIndex][i] = GameUtil.toArgb(palette[(targetPalette << 5) + i]);
            }

            for (i = 30; i < 32; ++i) {
                colorTable[tableIndex][i] = GameUtil.toArgb(palette[(targetPalette << 5) + i]);
            }
        }

        // Example buildColorTable(2, 6, 7, 7, 6): entries 0 to 1, 10 to 20 and 30 to 31 come from
        // page 6 (palette index 192 onward), entries 2 to 9 and 24 to 29 come from page 7, and
        // entries 21 to 23 come from page 6.
        for (i = 2; i < 10; ++i) {
            colorTable[tableIndex][i] = GameUtil.toArgb(palette[(secondaryPalette << 5) + i]);
        }

        for (i = 21; i < 24; ++i) {
            colorTable[tableIndex][i] = GameUtil.toArgb(palette[(fourthPalette << 5) + i]);
        }

        for (i = 24; i < 30; ++i) {
            colorTable[tableIndex][i] = GameUtil.toArgb(palette[(thirdPalette << 5) + i]);
        }

    }

    /**
     * Flipping both axes equals a 180-degree rotation, a vertical flip alone equals a mirror plus
     * a 180-degree rotation, and 0 means no transform.
     */
    public static int flipMode(boolean flipX, boolean flipY) {

        if (flipX) {
            if (flipY) {
                return Sprite.TRANS_ROT180;
            } else {
                return Sprite.TRANS_MIRROR;
            }
        } else if (flipY) {
            return Sprite.TRANS_MIRROR_ROT180;
        } else {
            return 0;
        }
    }

    /**
     * x and y are the anchor. For kind 162, goalieType picks the image source and flipX mirrors
     * the frame horizontally, while flipY is ignored; other kinds go to drawFrame with both flips.
     */
    public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameIndex, int goalieType) {

        if (kind == 162) {
            int sheetIndex = 1;
            int drawType = goalieType;
            
            // Width comes from the static table, while height and offsets come from the spriteData
            // that read loaded.
            byte frameWidth = frameWidths[frameIndex];
            int frameHeight = this.spriteData[(frameIndex << 2) + 1] & 0xff;
            byte offsetX = this.spriteData[(frameIndex << 2) + 2];
            byte offsetY = this.spriteData[(frameIndex << 2) + 3];

            // A mirrored frame is placed to the left of the anchor: with x 100, width 17 and
            // offsetX 3, left is 103 unflipped and 80 flipped.
            int left = x + (flipX ? -frameWidth - offsetX : offsetX);
            int top = y + offsetY;

            // Frames lying wholly outside the 240 by 400 screen return before any image work.
            if (left + frameWidth < 0 || left >= 240 || top + frameHeight < 0 || top >= 400) {
                return;
            }
            if (this.kind == 162) {
                // Types 0 and 1 draw the cached frame and return. The mirrored draw crops
                // frameWidth by frameHeight from the cached image, so that image must be at least
                // that large. Without a cache, these types fall through, match no branch below,
                // and draw nothing.
                if (drawType == 0 && this.cachedImages != null && this.cachedImages[frameIndex] != null) {
                    if (flipX) {
                        g.drawRegion(this.cachedImages[frameIndex], 0, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR, left, top, 0);
                    } else {
                        g.drawImage(this.cachedImages[frameIndex], left, top, 0);
                    }
                    return;
                } else if (drawType == 1 && this.cachedImages != null && this.cachedImages[frameIndex] != null) {
                 
                    if (flipX) {
                        g.drawRegion(this.cachedImages[frameIndex], 0, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR, left, top, 0);
                    } else {
                        g.drawImage(this.cachedImages[frameIndex], left, top, 0);
                    }
                                                       
                    // marker above the selected player
                    g.setColor(255, 255, 0);
                    // Draws a full 5-pixel disc ten pixels above the frame top, a third of the way
                    // across.
                    g.fillArc(left + frameWidth / 3, top - 10, 5, 5, 270, 360);
                    return;
                }
            }
            // The sheet thresholds here match those in createCache.
            try {                                  
                if (frameIndex >= 0) {
                    sheetIndex = 0;
                }                    
                if (frameIndex >= 82) {
                    sheetIndex = 1;
                }
                if (frameIndex >= 169) {
                    sheetIndex = 2;
                }
                if (frameIndex >= 244) {
                    sheetIndex = 3;
                }
                if (frameIndex >= 310) {
                    sheetIndex = 4;
                }
                if (frameIndex >= 390) {
                    sheetIndex = 5;
                }
                // For frames 5 to 9 and 50 to 59, types 130 and 132 become 2 and 4, so those
                // frames are cropped from the goalie sheets instead of taken from the cache.
                if (frameIndex > 49 && frameIndex < 60 || frameIndex > 4 && frameIndex < 10) {                    
                    if (drawType == 130) {
                        drawType = 2;
                    }
                    if (drawType == 132) {
                        drawType = 4;
                    }
                }                                
                // Types 130, 132 and 3 draw the cached frame at its full size, mirrored when flipX
                // is set. If createCache has not run, the resulting NullPointerException is caught
                // below and only logged.
                if (drawType == 130) {
                    if (flipX) {
                        g.drawRegion(this.cachedImages[frameIndex], 0, 0, this.cachedImages[frameIndex].getWidth(), this.cachedImages[frameIndex].getHeight(), Sprite.TRANS_MIRROR, left, top, 0);
                    } else {
                        g.drawImage(this.cachedImages[frameIndex], left, top, 0);
                    }
                } else if (drawType == 132) {                    
                    if (flipX) {
                        g.drawRegion(this.cachedImages[frameIndex], 0, 0, this.cachedImages[frameIndex].getWidth(), this.cachedImages[frameIndex].getHeight(), Sprite.TRANS_MIRROR, left, top, 0);
                    } else {
                        g.drawImage(this.cachedImages[frameIndex], left, top, 0);
                    }
                } else if (drawType == 2 || drawType == 4) {                                           
                    // Frames below 73 use the first goalie sheet and later frames the second. For
                    // example, frame 80 crops a 17 by 43 region at (156, 1) from /gk_2.png.
                    if (frameIndex >= 0) {
                        sheetIndex = 0;
                    }
                
                    if (frameIndex >= 73) {
                        sheetIndex = 1;
                    }                   
    
                    int width = goalieWidths[frameIndex]; 
                    // Each goalie sheet is loaded once. If loading fails, the message is printed,
                    // the crop below throws, and the outer handler logs that too.
                    if (goalieSheets[sheetIndex] == null) {
                        try {                                                                            
                            goalieSheets[sheetIndex] = Image.createImage("/gk_" + (sheetIndex + 1) + ".png");
                        } catch (Exception exception) {
                            System.out.println("err in creating opp " + exception);
                        }
                    }
                    // A new cropped Image is created on every draw of a goalie frame, always 43
                    // pixels high.
                    Image image = Image.createImage(goalieSheets[sheetIndex], goalieLefts[frameIndex], goalieTops[frameIndex], width, 43, 0);
                   
                    if (flipX) {
                        g.drawRegion(image, 0, 0, image.getWidth(), 43, Sprite.TRANS_MIRROR, left, top, 0);
                    } else {
                        g.drawImage(image, left, top, 0);
                    }
                } else if (drawType == 3) {
                    if (!flipX) {
                        g.drawImage(this.cachedImages[frameIndex], left, top, 0);
                    } else {
                        g.drawRegion(this.cachedImages[frameIndex], 0, 0, this.cachedImages[frameIndex].getWidth(), this.cachedImages[frameIndex].getHeight(), Sprite.TRANS_MIRROR, left, top, 0);
                    }                    
                }                  
            } catch (Exception exception) {
                // Failures are logged and the frame is skipped, so draw itself does not throw.
                System.out.println(frameIndex + " " + drawType + " Exception in creating image--> " + exception);
            }                       
        } else {
            drawFrame(g, x, y, flipX, flipY, frameIndex);
        }                
    }

    /**
     * Draws each part by clipping the Graphics to the part's screen rectangle and drawing the
     * whole shared image offset so that the part's region lands inside the clip.
     */
    private void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameIndex) {

        Image image = frameImages[this.imageIndex];
        short[] frame = this.frames[frameIndex];
        for (int i = 0; i < frame.length; i += 4) {
            // Converts a region number to its offset in regions; for example region 5 starts at
            // index 20.
            int imageRegionIndex = (frame[i] & 0xFFFF) << 2;
            int partFlags = frame[i + 1] & 0xFFFF;
            short regionX = this.regions[imageRegionIndex];
            short regionY = this.regions[imageRegionIndex + 1];
            short partWidth = this.regions[imageRegionIndex + 2];
            short partHeight = this.regions[imageRegionIndex + 3];
            // Parts that run past the image edge are trimmed to it, and a part left with no width
            // or height is skipped.
            if (regionX + partWidth > this.imageWidth) {
                partWidth = (short) (this.imageWidth - regionX);
            }
            if (regionY + partHeight > this.imageHeight) {
                partHeight = (short) (this.imageHeight - regionY);
            }
            if (partWidth > 0 && partHeight > 0) {
                // Bit 0 flips a part horizontally and bit 1 vertically, each XORed with the frame
                // flip, so a part flipped within the frame appears unflipped when the frame is
                // mirrored. Here != binds tighter than ^.
                boolean partFlipX = flipX ^ (partFlags & 0x01) != 0;
                boolean partFlipY = flipY ^ (partFlags & 0x02) != 0;
                // A frame flip mirrors part offsets about the anchor, and a flipped part then
                // shifts back by its own size. With x 100, offset 10, width 20 and flipX, partX
                // goes to 90 and then 70, covering 70 to 90, the mirror of 110 to 130.
                int partX = flipX ? x - frame[i + 2] : x + frame[i + 2];
                int partY = flipY ? y - frame[i + 3] : y + frame[i + 3];
                if (partFlipX) {
                    partX -= partWidth;
                }
                if (partFlipY) {
                    partY -= partHeight;
                }
                int transform = flipMode(partFlipX, partFlipY);
                // Parts wholly off screen are skipped before the clip is changed.
                if (partX + partWidth < 0 || partX >= 240 || partY + partHeight < 0 || partY >= 400) {
                    continue;
                }
                int clipX = partX;
                int clipY = partY;
                int clipW = partWidth;
                int clipH = partHeight;
                // The clip is clamped to the screen. For example partY of -5 with height 20 becomes
                // a clip at 0 with height 15.
                if (clipY < 0) {
                    clipH += clipY;
                    clipY = 0;
                }
                if (clipY + clipH > 400) {
                    clipH = 400 - clipY;
                }
                if (clipX < 0) {
                    clipW += clipX;
                    clipX = 0;
                }
                if (clipX + clipW > 240) {
                    clipW = 240 - clipX;
                }
                g.setClip(clipX, clipY, clipW, clipH);
                // the whole sheet is drawn, offset so the clipped region shows the part
                int drawX = partX - (partFlipX ? this.imageWidth - regionX - partWidth : regionX);
                int drawY = partY - (partFlipY ? this.imageHeight - regionY - partHeight : regionY);
                if (transform == 0) {
                    g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                g.drawRegion(image, 0, 0, this.imageWidth, this.imageHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the full-screen clip, because setClip persists on the Graphics and would
        // otherwise confine later drawing to the last part.
        g.setClip(0, 0, 240, 400);
    }
   
    /**
     * Cuts every kind-162 frame from the sheets /1.png to /6.png, using frameLefts and frameTops
     * for position and spriteData for size. It needs a kind-162 read first so that spriteKeys and
     * spriteData are set.
     */
    public final void createCache() {

        int sheetIndex = 0;
        this.cachedImages = new Image[this.spriteKeys.length];           
        int loadedSheet = -1;
        Image sheetImage = null;
        for (int pass = 0; pass <= 0; pass++) {
            // Going from the last frame down keeps each sheet's frames contiguous, so each sheet
            // image is loaded once, at most six loads in all.
            for (int frame = this.spriteKeys.length - 1; frame >= 0; frame--) {
                int widthSlice = (this.spriteData[frame << 2] & 0xff);
                int heightSlice = (this.spriteData[(frame << 2) + 1] & 0xff);
                
                if (frame >= 0) {
                    sheetIndex = 0;
                }
        
                if (frame >= 82) {
                    sheetIndex = 1;
                }
                if (frame >= 169) {
                    sheetIndex = 2;
                }
                if (frame >= 244) {
                    sheetIndex = 3;
                }
                if (frame >= 310) {
                    sheetIndex = 4;
                }
                // Example: frame 200 falls in the range 169 to 243, so sheetIndex is 2 and the
                // file is /3.png.
                if (frame >= 390) {
                    sheetIndex = 5;
                }
                
                if (pass == 0) {
                    if (loadedSheet != sheetIndex) {
                        try {
                            sheetImage = Image.createImage("/" + (sheetIndex + 1) + ".png");
                        } catch (Exception exception) {
                            System.out.println("error in Create Cache" + exception);
                        }
                        loadedSheet = sheetIndex;
                    }
                    this.cachedImages[frame] = Image.createImage(sheetImage, frameLefts[frame], frameTops[frame], widthSlice, heightSlice, 0);
                }
            }
            loadedSheet = -1;
        }
    }

    /**
     * After this, draw's cache branches fall through until createCache runs again; the null check
     * makes a repeated call harmless.
     */
    public final void clearCache() {

        if (this.cachedImages != null) {
            for (int i = this.cachedImages.length - 1; i >= 0; i--) {
                this.cachedImages[i] = null;
            }
            this.cachedImages = null;
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so the original object propagates unchanged. The
        // RuntimeException return type lets callers write throw rethrow(th) so that the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
