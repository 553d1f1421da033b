/**
 * Holds layout numbers and lookup tables for a 240-pixel-wide screen, reached by classes that
 * implement this interface, as CreditsScreen and ResultScreen do. As interface fields they are
 * public, static and final. They are set in textual order, so later fields can build on earlier
 * ones.
 */
interface GameConstants 
{
    /**
     * Each init method returns a plain sum based on 240. Examples: midX 120, footerWidth 226,
     * rankingY 115, maxY 260, hudY 300 and cursorY 324.
     */
    int midX = initMidX();
    int midY = initMidY();
    int footerWidth = initFooterWidth();
    int rankingY = initRankingY();
    int rankingX = initRankingX();
    int bottomY = initBottomY();
    int panelBottom = initPanelBottom();
    int maxY = initMaxY();
    int hudY = initHudY();
    int menuLabelX = initMenuLabelX();
    int cursorY = initCursorY();
    int cursorX = initCursorX();
    int labelY = initLabelY();
    int screenCenterY = initScreenCenterY();
    int centerX = initCenterX();
    int livesX = initLivesX();
    int rowCenterY = initRowCenterY();
    int screenRight = initScreenRight();
    int screenBottom = initScreenBottom(); 


	int[] xLimits = {-34, -12, 13, 35}; 
	int[] yLimits = {2, 9, 5, 9}; 
	int[] boardBounds = {38, 201, 38, 205}; 
	int[] panelBounds = {226, 308, 14, 226}; 


    /**
     * This relies on screenRight being initialised before it, which the textual order here
     * provides.
     */
    int rightEdge = screenRight + 5; //250
    int lowerY = initLowerY();
    int rightEdgeAlias = rightEdge; //250
    int rightEdgeInset = screenRight - 70; //175


	int[][][] cornerPoints = {{{51, 128}, {51, 92}, {88, 127}}, {{51, 91}, {87, 91}, {52, 128}}, {{88, 91}, {88, 127}, {51, 92}}, {{88, 128}, {52, 128}, {87, 91}}};
	int[][] moveDeltasA = {{0, -9, 0}, {9, 0, 0}, {0, 9, 0}, {9, -9, 1}, {0, 1, 0}, {1, 0, 0}}; 
	int[][] moveDeltasB = {{0, 0, -9}, {0, 0, 9}, {9, 0, 0}, {0, 0, 1}, {9, 1, -9}, {1, -9, 9}}; 
	int[] widths = {0, 127, 640, 640, 127, 0, 127, 640, 640}; 


	int[][] aiIntervals = {{250, 500}, {150, 400}, {150, 300}}; 


	int[] lengths = {75, 180, 180}; 
	int[] offsets = {0, -50}; 
	int[] scales = {131072, 262144, 8192}; 
	int[] angles = {23040, -23040, 0}; 
	int[] sizes = {19, 23, 31, 15};
	int[][] sizesA = {{230, 200, 200}, {1024, 230, 230}, {1024, 230, 230}}; 
	int[][] sizesB = {{18, 14, 14}, {110, 44, 44}, {110, 44, 44}}; 
	int[][] sizesC = {{500, 0, 0}, {700, 0, 0}, {500, 0, 0}}; 
	/**
	 * The array fields are final references only. Their contents can still be written, and any
	 * such write is seen by every class that reads the field.
	 */
	int[] zBounds = initZBounds(); 
	int[] limitsA = {1300, 0, 0}; 
	int[] limitsB = {10, 18, 18}; 
	int[] limitsC = {120, 120, 120}; 


	int[] timeouts = {300, 301, 301}; 

	int[] signs = {0, -1, 0};
	int[] tileIds = initTileIds();
	int[] gaps = {50, 30}; 

	int[] palette = initPalette(); 
	int[] colors = {11067640, 1050680, 1056896, 5546199};
	int[] itemIds = initItemIds();
	int[] strides = {12288, 83968, 1024}; 
	/**
	 * The third entry of every row is strides[2] << 1, that is 1024 * 2 = 2048. rectWidth copies
	 * that value from the first row.
	 */
	int[][] rects = {{202752, 133120, strides[2] << 1}, {190464, 133120, strides[2] << 1}, {147456, 122880, strides[2] << 1}, {147456, 133120, strides[2] << 1}};
	int rectWidth = rects[0][2];
	int[] limitsD = {120, 119, 119}; 
	int[] limitsE = {160, 123, 132}; 
	int[] limitsF = {195, 220, 220}; 
	int[] zeros = {0, 0, 0}; 
	int[] offsetsB = {0, 60, 60}; 
	int[][] rectsB = initRectsB();
	int[] limitsG = {20, 20, 20}; 
	int[] mutedSoundIds = { 1,  2,  3,  4, 5, 6, 7, 11, 17, 18, 19, 20, 22, 23, 24, 25, 26, 27, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47};
	/**
	 * CreditsScreen copies these in order over its credit lines from index 149, so the array
	 * length sets how many lines are replaced.
	 */
	String[] credits = {"Alex Harper", "Sam Fischer", "Robin Adler", "Kim Walsh", "Jo Brandt", "Dana Quinn"};

    static int initMidX()   {return 240 / 2;}
    static int initMidY()   {return 240 / 2;}
    static int initFooterWidth()    {return 240 - 14;}
    static int initRankingY()  {return 240 / 2 - 5;}
    static int initRankingX()   {return 100;}
    static int initBottomY()    {return 240 - 35;}
    static int initPanelBottom()    {return 220;}
    static int initMaxY()   {return 240 + 20;}
    
    static int initHudY()   {return 240 + 60;}
    static int initMenuLabelX()  {return 124;}
    static int initCursorY()  {return 240 + 84;}
    static int initCursorX()  {return 265;}
    static int initLabelY()  {return 234;}
    /**
     * screenCenterY and rowCenterY both come to 160, half of the 320-pixel height the screens
     * fill.
     */
    static int initScreenCenterY()  {return 240 / 2 + 40;}
    static int initCenterX()    {return 240 / 2;}
    
    static int initLivesX()  {return 97;}
    static int initRowCenterY()  {return 240 / 2 + 40;}
    static int initScreenRight()    {return 240 + 5;}
    static int initScreenBottom()  {return 240;}

    static int initLowerY() {return 240 - 30;} 
    
    static int[] initZBounds()
    {
        return new int[] { 300, 0, 0 };
    }
    
    static int[] initTileIds()
    {
        return new int[] {164, 165, 166, 167, 168, 169, 170, 171 };
    }
    
    /**
     * Entries 0 and 3 are white.
     */
    static int[] initPalette() {
        return new int[] {0xFFFFFF, 0x3D3B71, 0x9E5612, 0xFFFFFF};
    }
    
    static int[] initItemIds() {
        return new int[] {13, 14, 15, 16};
    }
    
    static int[][] initRectsB() {
        // Three rows of four values each; the second and third rows are equal.
        return new int[][] {new int[] {29, 232, 60, 54}, new int[] {145, 252, 41, 41}, new int[] {145, 252, 41, 41}};
    }

}
