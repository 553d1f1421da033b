public final class MorrisGame implements GameConstants{


//========================================================
    private static int state;                                //current game state.
    private static int pieceCount = 16;                                   //the number of pieces in the current puzzle.
    private static int timer;                                //time in miliseconds before the game moves on to the next state.
    private static Sprite pieceSheet;                               //sprite sheet containing the frames of the puzzle pieces
    private static Sprite boardImage;                               //sprite containing the images for the puzzle board and the message window
    private static Sprite handImage;                               //sprite containing the frames of the hand animations
    private static Actor[] sprites;                           //array of MIDP sprites.  [0] = left hand [1] = right hand
    private static Actor cursor;
    private static int[][] occupied;                          //array the size of the board which represents whether a cell is occupied or not
//========================================================

    private static int[] pieceSizes;
    private static int[][] layout;                            //integer array representing the pattern of the board
    private static int[][] pieces;                            //array of piece properties [width, height, width, height, board x, board y, correct x, correct y, frame transform, on board flag, screen x, screen y]
    private static int[][][] pieceShapes;                     //for each piece a two-dimensional array holding the frame index of every cell of the piece, or -1 for cells outside it
    private static int boardSize;                             //the width or height of the layout double subscripted array


    private static int selected = 0;                                //the current active piece
    private static int placedCount = 0;                                  //counts the number of pieces placed on the board.
    private static int cellSize;                              //length in pixels of each cell's width and height
    private static boolean placing = true;
    private static boolean released = false;                           //this flag is false while a piece is held by the pointer.

    private static int sheetIndex = 0;                                    //index of the piece sheet used for the current puzzle

    private static boolean flip = true;


    final static int GAME_IDLE = 0;
    final static int GAME_WIN = 1;
    final static int GAME_ACTIVE = 2;
    final static int GAME_LOST = -1;
    final static int GAME_MEMORIZE = 4;
    final static int GAME_MEMORIZE_WAIT = 5;
    final static int GAME_HOLD = 6;
    final static int GAME_WRONG = 3;


    final static int MORRIS9 = 0;
    final static int MORRIS10 = 1;
    final static int PYRAMID = 2;

    static int shuffleCount = 15;

    private static int dragOffsetX = 0;
    private static int dragOffsetY = 0;
    private static boolean dragActive = false;


    private static void draw() {
       //paints the appropriate UI elements depending on current game state.

        if (GameCanvas.redrawNeeded) {

            switch (state) {

                case GAME_ACTIVE:

                    boardImage.draw(Graphics2.graphics, 3, 41, 51, 0);
                    drawGrid();

                    drawAllPieces();

                    drawUi();

                    drawSprites();

                    // The drag and ghost overlays are drawn after the board and UI so that they
                    // appear on top.
                    if(!placing) {
                        if (released) {
                            int index;
                            if ((index = findPieceAtCursor(false)) != -1) {
                                highlightPiece(index, true);
                                drawPiece(index);
                            }
                        } else {
                            drawGhost(selected, pieces[selected][10], pieces[selected][11]);
                            drawPieceAt(selected, pieces[selected][10], pieces[selected][11], true);
                        }
                    }

                    addHotspots();

                    return;

                case GAME_MEMORIZE:
                case GAME_HOLD:
                    Utils.clearScreen(Graphics2.graphics, 0);
		    boardImage.draw(Graphics2.graphics, 3, 41, 51, 0);
		    pieceSheet.draw(Graphics2.graphics, 0, 41, 51, 0);
		    // Memorize shows the full sheet image with the prompt, while HOLD shows the same board
		    // without any text.
		    if (state == GAME_MEMORIZE) {
		      TextRenderer.getSmallFont().drawText(Graphics2.graphics, "MEMORIZE!", 120, 255, 17);
		      return;
		    }
                    break;

		case GAME_MEMORIZE_WAIT:
		    Utils.clearScreen(Graphics2.graphics, 0);
                    break;

                default:
                    break;
            }

        }
    }

    private static void drawSprites() {
        sprites[0].draw();
        sprites[1].draw();
    }

    /**
     * sets the current game state.
     *
     * @param s the state to set to
     */
    private static void setState(int s) {
        state = s;
        switch (s) {
            case GAME_WIN:
            case GAME_WRONG:
	    // The timed states load 1000 ms and clear input so that a tap is not carried into the next
	    // state.
	    case GAME_HOLD:
                timer = 1000;
		ButtonInput.disableTimer();
                break;

            default:
                break;
        }

    }

    private static void update() {
       //updates the graphics of the current screen and animates any UI icons or elements

      GameCanvas.redrawNeeded = true;
      // Input is cleared on every frame except while memorizing.
      if(state != GAME_MEMORIZE)
      	ButtonInput.disableTimer();

      if (LevelController.aligned)
      	return;


      cursor.setPosition(ButtonInput.getScreenX() + 10, ButtonInput.getScreenY() - 9);
      cursor.update(Graphics2.frameTime);

      switch (state) {
        case GAME_IDLE:

          ResultScreen.setCountdown(true);
          ButtonInput.startTimer(10000, true);
          setState(GAME_MEMORIZE);

            return;
        case GAME_WIN:
	case GAME_WRONG:

          // The timer counts down by frame time; setState loaded it with 1000 ms.
          timer -= Graphics2.frameTime;
            if (timer < 0) {
              timer = 6000;
	      ButtonInput.hideCursor();
              ButtonInput.setWon(true);
              int[] values = ButtonInput.getSlotValues();
              // The four button values are filled with 5 down to 2 before showing the buttons.
              values[0] = 5;
              values[1] = 4;
              values[2] = 3;
              values[3] = 2;
	      setState(GAME_MEMORIZE_WAIT);
	      return;
            }

            break;

        case GAME_ACTIVE:

          if(!LevelController.active) {
            HudOverlay.showMessage( -2, -1 );
          }

          // Inside the GAME_ACTIVE case the state check is never true, so this branch never runs.
          if (ButtonInput.gameSprite.isFinished() && state == GAME_MEMORIZE) {
            ButtonInput.enableTimer();
          }

          animateSprites();
          if(!placing) {
              if(released) {
                  ButtonInput.setShowBackground(true);
              }
              else {
                  ButtonInput.setShowBackground(false);
              }
          }

          moveCursorToSelected();

          // In the level flow the first placement moves to the next page.
          if (LevelController.active && placedCount == 1) { // first piece placed: go to the next page
            LevelController.nextPage();
            return;
          }


        break;

        case GAME_MEMORIZE:
            HudOverlay.showMessage( -2, 5 );

          // When the memorize countdown runs out, play begins.
          if (ButtonInput.getTimeRemaining() <= 0L) {
            setState(GAME_ACTIVE);
            if (LevelController.active) {
              ButtonInput.disableTimer();

              LevelController.nextPage();
            }

            ResultScreen.setCountdown(false);
            return;
          }

          break;

        case GAME_MEMORIZE_WAIT:
          ButtonInput.closeGame();
          // GAME_MEMORIZE_WAIT lasts a single update, closes input and ends in GAME_LOST.
          setState(GAME_LOST);
          return;

	case GAME_HOLD:
          timer -= Graphics2.frameTime;
          if (timer < 0) {
            setState(GAME_WIN);
          }
	 break;

        default:
          break;
        }
    }

    /**
     * Handles a main loop event for this game: loads and releases resources, updates, draws and handles input.
     *
     * @param s the event to handle
     */
    public static void enterState(int s) {
        switch (s) {

            case 0:
                break;
            case 1:
                // Game setup runs only while the loader reports not ready, which keeps it from
                // being rebuilt on repeated calls.
                if (!ResourceLoader.loadNext()) {
                    startGame();
                    ResourceLoader.finishLoading();
                    return;
                }
                return;
            case 2:
                if (LevelController.active) {
                    setState(GAME_IDLE);
                    return;
                }
                return;
            case 3:
                update();
                return;
            case 4:
                if (!LevelController.aligned) {
                    handleInput();
                    return;
                }
                return;
            case 5:
                draw();
                return;
            case 6:
	       releaseResources();
               return;
            // A restart resets the level pages and input, drops all references, builds a new
            // cursor and then falls through to reload the resource bank below.
            case 7:
                if(LevelController.active) {
                  TextPager.reset();
                  
                  LevelController.jumpTo(0);
    	    	    TextPager.setPage(0);
                }
                
                ButtonInput.hideCursor();
                ButtonInput.setPlayerScore(0);

                ButtonInput.clearScreenBuffer();
		releaseResources();

                cursor = new Actor();
                cursor.setSprite(ButtonInput.getBackgroundSprite().sprite);
                cursor.setAnimation(4, -1);
                break;

            default:
                return;
        }

        // Both banks are loaded: eight images from "/11" and one from "/9", which match the
        // loadImage calls in startGame.
        byte[] types = {8, 8};
        String[] paths = {"/11", "/9"};
        int[] counts = {8, 1};

        ResourceLoader.beginCategory(14);

        ResourceLoader.queue(types, paths, counts, 2);
        ButtonInput.startTimer(0, false);

    }

    /**
     * Drops all references held by this game so they can be garbage collected.
     */
    private static void releaseResources()
    {

            // After this, draw and update must not run until startGame rebuilds everything, since
            // nearly all fields are dereferenced without null checks.
            occupied = null;
            pieceSizes = null;
            layout = null;
            pieces = null;
            pieceShapes = null;
            pieceSheet = null;
            handImage = null;
            boardImage = null;
            sprites = null;
            cursor = null;
    }

    /**
     * Loads the images, creates the pieces and resets the game state.
     */

    private static void startGame() {

        ButtonInput.setInit(true);
	ButtonInput.setBackgroundPosition(120, 160);

	placedCount = 0;

        placing = false;
        released = true;

	if (Settings.difficulty == MORRIS9 || Settings.difficulty == MORRIS10) {
	  pieceCount = 9;
	} else {
	  pieceCount = 16;
	}


        if (GameCanvas.backgroundImage != null) {
            GameCanvas.backgroundImage = null;
        }

        handImage = (Sprite) ResourceLoader.getResource("/11", 6);

	// The parity of the clock picks one of two piece sheets for each Morris variant; Pyramid
	// always uses sheet 5.
	long m = System.currentTimeMillis() % 2;

        switch (Settings.difficulty) {
	  case MORRIS9:
	  if ((int)m == 0) {
          sheetIndex = 1;
	  
	      } else {
		    sheetIndex = 2;
	      } 
	      break;
	   case MORRIS10:
	        if ((int)m == 0) {
			     sheetIndex = 3;
			   } else {
			      sheetIndex = 4;
			    }
			    break;
	   case PYRAMID:
	        sheetIndex = 5;
			    break;
	   default:
	        break;
       }

        boardImage = (Sprite)ResourceLoader.getResource("/9", 1);


        pieceSheet = (Sprite)ResourceLoader.getResource("/11", sheetIndex);


        sprites = new Actor[2];
        sprites[0] = new Actor();
        sprites[1] = new Actor();
        sprites[0].setSprite(handImage);
        sprites[1].setSprite(handImage);
        sprites[0].setPosition(19, 254);
        sprites[1].setPosition(165, 254);
        sprites[0].setAnimation(0, 1);
        sprites[1].setAnimation(4, 1);
        //=================================

        //calculate cellSize
        cellSize = pieceSheet.getCellWidth(0);
        boardSize = pieceSheet.getWidth(0) / cellSize;

        // The order matters: the layout must exist before the pattern shuffle, occupancy and piece
        // setup read it, and pieces must exist before they are shuffled and selected.
        buildLayout();   //create the game board array
        buildBoardPattern();
        createOccupancy();
        setupPieces();
        shufflePieces();
        selected = nextPieceIndex();
        // State is set directly so the idle start does not arm the 1000 ms timer or clear input.
        state = GAME_IDLE;
        GameCanvas.redrawNeeded = true;

        cursor = new Actor();
        cursor.setSprite(ButtonInput.getBackgroundSprite().sprite);
        cursor.setAnimation(4, -1);
    }


    private static void animateSprites() {
        //animate hands

        if (sprites == null) return;
        if (sprites[0] == null || sprites[1] == null) return;
        sprites[0].update(Graphics2.frameTime);
        sprites[1].update(Graphics2.frameTime);

        // A new hand animation starts only when both hands finish, which keeps them in step; while
        // no piece is held in the placing mode the two poses alternate.
        if (sprites[0].isFinished() && sprites[1].isFinished()) {
            //if hand animations are finished, start the next animation


            if (!placing) {
                sprites[0].setAnimation(0, 1);
                sprites[1].setAnimation(4, 1);
            } else {

                if(released) {
                  if(flip == true) {
                    sprites[0].setAnimation(2, 1);
                    sprites[1].setAnimation(6, 1);
                  }
                  else {
                    sprites[0].setAnimation(0, 1);
                    sprites[1].setAnimation(4, 1);
                  }

                  flip = !flip;
                }
                else {
                    sprites[0].setAnimation(3, 1);
                    sprites[1].setAnimation(7, 1);
                }
            }
        }
    }

    private static int selectedColumn() {
        //returns the x coordinate of board grid
        return toColumn(pieces[selected][10] + 10);
    }

    private static int selectedRow() {
        //returns the y coordinate of board grid
        return toRow(pieces[selected][11] + 10);
    }

    private static int findPieceAtCursor(boolean select) {
        //returns the piece index that the mouse cursor is currently over, or -1 for not found

        int col = toColumn(GameCanvas.pointerX);
        // Both values are -1 whenever the pointer is off the board.
        int row = toRow(GameCanvas.pointerY);

        if (col < 0 || row < 0) {
            return -1;
        }

        for (int i = 0; i < pieceCount; i++) {
            // Only pieces on the board whose bounding box covers the cell are considered, and then
            // only if the exact cell belongs to the shape.
            if (pieces[i][4] <= col && pieces[i][5] <= row) {
                if (pieces[i][9] != 1) {continue;} //make sure piece is also on board
                if (pieces[i][4] + pieces[i][0] > col &&
                    pieces[i][5] + pieces[i][1] > row) {
                    if (pieceShapes[i][col - pieces[i][4]][row - pieces[i][5]] != -1) {
                        // With select set, the hit piece becomes the current selection as a side
                        // effect.
                        if(select) {selected = i;}
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    private static boolean isSolved() {
        //checks to see if the last item was placed and that all placed pieces are correctly positioned

        if (placedCount < pieceCount - 1) {
            return false;
        }

        for (int i = 0; i < pieceCount; i++) {
            if (pieces[i][6] != pieces[i][4] || pieces[i][7] != pieces[i][5] ||
                pieces[i][9] != 1 ||
                pieces[i][8] != 0) {
                return false;
            }
        }

        //all pieces are in place
        ButtonInput.disableTimer();
        return true;
    }

    private static boolean setPieceOnBoard(boolean lift) {
        //places (sets down) or, with lift set, lifts the currently selected piece on the board. Returns whether successful

        int piece = selected;

        if (!lift) {
          pieces[piece][4] = selectedColumn();
          pieces[piece][5] = selectedRow();
        }

        // With lift true the piece is lifted, which clears its on-board flag and cells and
        // lowers placedCount. Otherwise it snaps to the cell under its screen position, then marks
        // its flag and cells.
        pieces[piece][9] = lift ? 0 : 1;

        placedCount += lift ? -1 : 1;

        // Only cells that belong to the shape touch occupied, so the empty corners of an irregular
        // piece can overlap other pieces.
        for (int x = 0; x < pieces[piece][0]; x++) {
            for (int y = 0; y < pieces[piece][1]; y++) {
                if (pieceShapes[piece][x][y] != -1) {
                    occupied[x + pieces[piece][4]][y + pieces[piece][5]] = lift ? 0 : 1;
                }
            }
        }

        return true;
    }

    private static boolean canPlaceAt() {
        //returns true if a selected piece can be set down at the given location based on grid coords
        if (selectedColumn() < 0 || selectedRow() < 0 ||
            selectedColumn() + pieces[selected][0] > boardSize || selectedRow() + pieces[selected][1] > boardSize) {
            return false;
        }

        for (int x = 0; x < pieces[selected][0]; x++) {
            for (int y = 0; y < pieces[selected][1]; y++) {
                // A collision counts only where one of the piece's own cells would land on an
                // occupied cell.
                if (occupied[x + selectedColumn()][y + selectedRow()] == 1 && pieceShapes[selected][x][y] != -1) {
                    return false;
                }
            }
        }

        return true;
    }

    private static void createOccupancy() {
        //create the int array on which we keep track of occupied cells
        occupied = new int[boardSize][boardSize];

        for (int x = 0; x < occupied.length; x++) {
            for (int y = 0; y < occupied.length; y++) {
                occupied[x][y] = 0;
            }
        }
    }

    private static void initPiece(int p, int x0, int y0, int x1, int y1) {
        //initializes a piece structure for placement

        pieces[p][0] = x1 - x0;  //width
        pieces[p][1] = y1 - y0;  //height

        pieces[p][2] = x1 - x0;
        pieces[p][3] = y1 - y0;

        // Every piece starts with a board origin of (3,3), but index 9 = 0 keeps it off the board
        // until it is placed.
        pieces[p][4] = 3;     //default board x position
        pieces[p][5] = 3;     //default board y position

        pieces[p][6] = x0;   //x position for correct spot
        pieces[p][7] = y0;   //y position for correct spot

        pieces[p][9] = 0;    //"starting" value for whether this piece is on the board
        pieces[p][8] = 0;

        //initialize the piece shape array: cells of the piece get their frame index, the others -1


        pieceShapes[p] = new int[pieces[p][0]][pieces[p][1]];

        for (int y = 0; y < pieces[p][1]; y++) {
            for (int x = 0; x < pieces[p][0]; x++) {
                // Cells of the bounding box that belong to piece p get the sheet frame index of
                // their correct board cell, while the others get -1. For boardSize 6 and a correct
                // cell (2,1), that is 6*1+2 = 8.
                pieceShapes[p][x][y] = layout[x0 + x][y0 + y] == p ? toIndex(pieces[p][6] + x, pieces[p][7] + y) : -1;
            }
        }
    }

    private static void setupPieces() {
        //initializes each piece based on the layout design and their polyomino shape.

        int x0, y0, x1, y1; //coordinates of bounding rect

        pieceShapes = new int[pieceCount][][];
        pieces = new int[pieceCount][12];

        for(int i = 0; i < pieceCount; i++) {
          x0 = findPieceLeft(i);
          x1 = findPieceRight(i);
          y0 = findPieceTop(i);
          y1 = findPieceBottom(i);

	  System.out.println("piece: " + i);
	  System.out.println("x0:  " + x0);
	  System.out.println("x1:  " + x1);
	  System.out.println("y0:  " + y0);
	  System.out.println("y1:  " + y1);
	  System.out.println("");
          initPiece(i, x0, y0, x1, y1);
          returnToTray(i);
        }
    }

    private static int findPieceLeft(int p) {
        //returns the left-most column of a piece.
        int dist = -1;

        // The scan runs right to left and keeps the smallest x found, so the result is the
        // left-most column or -1 if p is absent.
        for (int x = (layout.length - 1); x >= 0; x--) {        //first check for left-most
            for (int y = 0; y < layout[x].length; y++) {
                if (layout[x][y] == p) {
                    if (x < dist || dist == -1) {
                        dist = x;
                    }
                }
            }
        }

        return dist;
    }

    private static int findPieceTop(int p) {
        //returns the top-most row of a piece.
        int dist = -1;

        for (int x = 0; x < layout.length; x++) {        //first check for top-most
            for (int y = layout[x].length - 1; y >= 0; y--) {
                if (layout[x][y] == p) {
                    if (y < dist || dist == -1) {
                        dist = y;
                    }
                }
            }
        }

        return dist;
    }

    private static int findPieceRight(int p) {
        //returns the column just right of the right-most cell of a piece.
        int dist = -1;

        for (int x = 0; x < layout.length; x++) {
            for (int y = 0; y < layout[x].length; y++) {
                if (layout[x][y] == p && (x + 1) > dist) {
                    dist = x + 1;
                }
            }
        }

        return dist;
    }

     private static int findPieceBottom(int p) {
        //returns the row just below the bottom-most cell of a piece.
        int dist = -1;

        for (int x = 0; x < layout.length; x++) {
            for (int y = 0; y < layout[x].length; y++) {
                if (layout[x][y] == p && (y + 1) > dist) {
                    dist = y + 1;
                }
            }
        }

        return dist;
    }

    private static int toIndex(int x, int y) {
        //convert the a coordinate to a unique index int
        return (boardSize * y) + x;
    }

    private static void drawPiece(int p) {
        //draws the piece at it's current location on the board
        for (int y = 0; y < pieces[p][1]; y++) {
            for (int x = 0; x < pieces[p][0]; x++) {
                if (pieceShapes[p][x][y] != -1) {

                    pieceSheet.draw(Graphics2.graphics, pieceShapes[p][x][y], 41 + pieceSheet.getOffsetX(0, toIndex(pieces[p][4] + x, pieces[p][5] + y)), 51 + pieceSheet.getOffsetY(0, toIndex(pieces[p][4] + x, pieces[p][5] + y)), pieces[p][8]);
                }
            }
        }
    }

    private static void drawPieceAt(int p, int x, int y, boolean useTransform) {
        //draws piece at an arbitrary x,y point based on piece index

        for (int py = 0; py < pieces[p][1]; py++) {
            for (int px = 0; px < pieces[p][0]; px++) {
                if (pieceShapes[p][px][py] != -1) {
                    pieceSheet.draw(Graphics2.graphics, pieceShapes[p][px][py], x + (cellSize * px), y + (cellSize * py), useTransform ? pieces[p][8] : 0);
                }
            }
        }
    }

    private static void tryMovePiece(int x0, int y0, boolean vertically) {
       // Piece counts other than 9 or 16 leave the layout unshuffled.
       switch(pieceCount) {
           case 9:
           tryShiftPiece9(x0, y0, vertically);
         break;

         case 16:
         tryShiftPiece16(x0, y0, vertically);
        return;

         default:
        break;
       }
    } //randomly shifts a piece on the board in a layout to create the arrangement

    private static void tryShiftPiece16(int x0, int y0, boolean vertically) {

        if (vertically) {
          switch (Graphics2.randomInRange(0, 5)) {
            case 0:
              return;                       //quit doing anything, leave the piece as it is
            case 2:
            case 3: //randomly shift downward
             { if (pieceSizes[layout[x0][y0]] >= 4) {
                  if (canShift(x0, y0, vertically, false)) {
		        System.out.println("temp_piece_size[n]: " + pieceSizes[y0] + "n: " + y0);  

                    	// The count of the gaining piece is raised before the layout cell is
                    	// rewritten, because both indices are read from layout and the cell
                    	// changes owner on the next line.
                    	pieceSizes[layout[x0][y0 + 1]]++;
         	    	pieceSizes[layout[x0][y0]]--;
	        	// The cell at (x0, y0) is handed to the piece below it.
	        	layout[x0][y0] = layout[x0][y0 + 1];

                  }
               }
             }
		return;
            case 4:
            case 5: //randomly shift up
          if (pieceSizes[layout[x0][y0 + 1]] >= 4) {
            if (canShift(x0, y0 + 1, vertically, true)) {
	      pieceSizes[layout[x0][y0]]++;
              pieceSizes[layout[x0][y0 + 1]]--;
              // The cell below is handed to the piece at (x0, y0).
              layout[x0][y0 + 1] = layout[x0][y0];
            }
          }

                break;
            default:
                break;
          }
        } else {
          switch (Graphics2.randomInRange(0, 5)) {
            case 0:
              return;                                 //do nothing
            case 1:
            case 2: //random shift right: if possible
		if (pieceSizes[layout[x0][y0]] >= 4) {
            		if (canShift(x0, y0, vertically, true)) {
		      	      System.out.println("temp_piece_size[n]: " + pieceSizes[y0] + "n: " + y0);  

                    	pieceSizes[layout[x0 + 1][y0]]++;
         	    	pieceSizes[layout[x0][y0]]--;
	        	// The cell at (x0, y0) is handed to the piece on its right.
	        	layout[x0][y0] = layout[x0 + 1][y0];		

	            	}
		}
		return;
            case 3:
            case 4: //random shift left: if possible
          if (pieceSizes[layout[x0 + 1][y0]] >= 4) {
            if (canShift(x0 + 1, y0, vertically, false)) {
             pieceSizes[layout[x0][y0]]++;
	     pieceSizes[layout[x0 + 1][y0]]--;
             layout[x0 + 1][y0] = layout[x0][y0];
            }
          }
            break;
            default:
            break;
          }
        }

    } //randomly shifts a piece on the board in a layout to create the arrangement

    private static void tryShiftPiece9(int x0, int y0, boolean vertically) {

        if (vertically) {
          switch (Graphics2.randomInRange(0, 5)) {
            case 0:
              return;                       //quit doing anything, leave the piece as it is
            case 2:
            case 3: //randomly shift downward
             { if (pieceSizes[layout[x0][y0]] >= 9) {
                  if (canShift(x0, y0, vertically, false)) {
		        System.out.println("temp_piece_size[n]: " + pieceSizes[y0] + "n: " + y0);  

                    	pieceSizes[layout[x0][y0 + 1]]++;
         	    	pieceSizes[layout[x0][y0]]--;
	        	layout[x0][y0] = layout[x0][y0 + 1];

                  }
               }
             }
		return;
            case 4:
            case 5: //randomly shift up
          if (pieceSizes[layout[x0][y0 + 1]] >= 9) {
            if (canShift(x0, y0 + 1, vertically, true)) {
	      pieceSizes[layout[x0][y0]]++;
              pieceSizes[layout[x0][y0 + 1]]--;
              layout[x0][y0 + 1] = layout[x0][y0];
            }
          }

                break;
            default:
                break;
          }
        } else {
          switch (Graphics2.randomInRange(0, 5)) {
            case 0:
              return;                                 //do nothing
            case 1:
            case 2: //random shift right: if possible
		if (pieceSizes[layout[x0][y0]] >= 9) {
            		if (canShift(x0, y0, vertically, true)) {
		      	      System.out.println("temp_piece_size[n]: " + pieceSizes[y0] + "n: " + y0);  

                    	pieceSizes[layout[x0 + 1][y0]]++;
         	    	pieceSizes[layout[x0][y0]]--;
	        	layout[x0][y0] = layout[x0 + 1][y0];		

	            	}
		}
		return;
            case 3:
            case 4: //random shift left: if possible
          if (pieceSizes[layout[x0 + 1][y0]] >= 9) {
            if (canShift(x0 + 1, y0, vertically, false)) {
             pieceSizes[layout[x0][y0]]++;
	     pieceSizes[layout[x0 + 1][y0]]--;
             layout[x0 + 1][y0] = layout[x0][y0];
            }
          }
            break;
            default:
            break;
          }
        }

    } //randomly shifts a piece on the board in a layout to create the arrangement


    private static boolean canShift(int x0, int y0, boolean vertically, boolean backwards) {
        //based on an arbitrary x,y of a board layout determine if the piece can move up, dwn, right, left given other pieces in the area
        if (vertically) {
            // Even and odd positions check different neighbours. A cell at the edge of the array
            // always counts as shiftable.
            if (y0 % 2 == 0) {
                if (backwards) {
                    if (x0 + 1 >= layout.length || y0 + 1 >= layout[x0].length) {
                        return true;
                    }

                    if (layout[x0][y0] != layout[x0 + 1][y0 + 1] || layout[x0][y0] != layout[x0][y0 + 1]) {
                        return false;
                    }
                } else {
                    if (x0 + 1 >= layout.length || y0 - 1 < 0) {
                        return true;
                    }

                    if (layout[x0][y0] != layout[x0 + 1][y0 - 1] || layout[x0][y0] != layout[x0][y0 - 1]) {
                        return false;
                    }
                }
            } else {
                if (backwards) {
                    if (x0 - 1 < 0 || y0 + 1 >= layout[x0].length) {
                        return true;
                    }

                    if (layout[x0][y0] != layout[x0 - 1][y0 + 1] || layout[x0][y0] != layout[x0 - 1][y0]) {
                        return false;
                    }
                } else {
                    if (x0 - 1 < 0 || y0 - 1 < 0) {
                        return true;
                    }

                    if (layout[x0][y0] != layout[x0 - 1][y0 - 1] || layout[x0][y0] != layout[x0 - 1][y0]) {
                        return false;
                    }
                }
            }
        } else {
            if (x0 % 2 == 0) {
                if (backwards) {
                    if (x0 + 1 >= layout.length || y0 + 1 >= layout[x0].length) {
                        return true;
                    }

                    if (layout[x0][y0] != layout[x0 + 1][y0 + 1]) {
                        return false;
                    }
                } else {
                    if (x0 + 1 >= layout.length || y0 - 1 < 0) {
                        return true;
                    }

                    if (layout[x0][y0] != layout[x0 + 1][y0 - 1]) {
                        return false;
                    }
                }
            } else {
                if (backwards) {
                    if (x0 - 1 < 0 || y0 + 1 >= layout[x0].length) {
                        return true;
                    }

                    if (layout[x0][y0] != layout[x0 - 1][y0 + 1]) {
                        return false;
                    }
                } else {
                    if (x0 - 1 < 0 || y0 - 1 < 0) {
                        return true;
                    }

                    if (layout[x0][y0] != layout[x0 - 1][y0 - 1]) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private static void highlightPiece(int p, boolean onBoard) {
        //draws a highlighter for where a piece will be placed
        int pen;

        if(!released && !placing) {
          // Orange marks a piece held by the pointer; otherwise the highlight is white.
          pen = 0xFFF89000;
        }
        else {
          pen = 0xFFFFFF;
        }

        for (int px = 0; px < pieces[p][0]; px++) { //width
            for (int py = 0; py < pieces[p][1]; py++) { //height
                if (pieceShapes[p][px][py] == -1) {
                    continue;
                }

                if(onBoard) {
                    Graphics2.setColor(pen); //select color for border
                    Graphics2.fillRect(39 + ((pieces[p][4] + px) * cellSize), 49 + ((pieces[p][5] + py) * cellSize), cellSize + 4, cellSize + 4);
                } else {
                    Graphics2.setColor(pen); //select color for border
                    // In the tray, highlight cells are placed around the tray centre (118, 265)
                    // and are 4 pixels larger than a cell, so they outline the piece.
                    Graphics2.fillRect(118 - ((cellSize * pieces[p][0]) >> 1) + px * cellSize , 265 - (cellSize * pieces[p][1]) / 2 + py * cellSize, cellSize + 4, cellSize + 4);

                }
            }
        }
    }

    private static void drawGhost(int p,int x0, int y0) {
        //draws a highlighter around a piece at an arbitrary x,y point
        int pen;

        if(!released && !placing) {
          pen = 0xFFF89000;
        }
        else {
          pen = 0xFFFFFF;
        }

        for (int px = 0; px < pieces[p][0]; px++) { //width
            for (int py = 0; py < pieces[p][1]; py++) { //height
                if (pieceShapes[p][px][py] == -1) {
                    continue;
                }

                Graphics2.setColor(pen); //select color for border
                Graphics2.fillRect(x0 - 2 + px * cellSize , y0 - 2 + py * cellSize, cellSize + 4, cellSize + 4);
            }
        }
    }

    private static void addHotspotsAt(int p,int x0, int y0) {
        //add hotspots for the interface for the current piece only
        int x, y;

        for (y = 0; y < pieces[p][1]; y++) {
            for (x = 0; x < pieces[p][0]; x++) {
                if (pieceShapes[p][x][y] == -1) {
                    continue;
                }

                GameCanvas.addButtonEx(53, x0 + x * cellSize, y0 + y * cellSize, cellSize, cellSize, true, p);
            }
        }
    }

    //add hotspots for a piece placed on the board
    private static void addBoardHotspots(int p) {
        int x, y;

        for (y = 0; y < pieces[p][1]; y++) {
            for (x = 0; x < pieces[p][0]; x++) {
                if (pieceShapes[p][x][y] == -1) {
                    continue;
                }

                // Hit areas on the board are a fixed 20 pixels square, whatever cellSize is.
                GameCanvas.addButtonEx(53, 41 + pieceSheet.getOffsetX(0, toIndex(pieces[p][4] + x, pieces[p][5] + y)), 51 + pieceSheet.getOffsetY(0, toIndex(pieces[p][4] + x, pieces[p][5] + y)), 20, 20, true, p);
            }
        }
    }

    /****** OTHER ******/
    private static boolean isPointerInBoardArea() {
        return Utils.containsPoint(ButtonInput.getScreenX(), ButtonInput.getScreenY(), GameConstants.boardBounds);
    }

    private static void moveCursorToSelected() {
        if (isPointerInBoardArea()) {
            ButtonInput.setBackgroundPosition(41 + (cellSize * (selectedColumn())), 51 + (cellSize * (selectedRow())));
        }
    }

    private static void returnToTray(int piece) {
        //puts the piece back to its start position, centred in the piece tray below the board

        int total_height = (pieces[piece][1] * 20);

        // The piece is centred at x 120 and about y 267 in the tray. The height uses a fixed 20
        // pixels per cell while the width uses cellSize.
        pieces[piece][10] = 120 - ((cellSize * pieces[piece][0]) / 2);
        pieces[piece][11] = 267 - (total_height / 2);

    }



    private static boolean isPointerOnPanel() {
        return Utils.containsPoint(GameCanvas.pointerX, GameCanvas.pointerY, GameConstants.panelBounds);
    }

    private static boolean isPointerInBoard() {
        return Utils.containsPoint(GameCanvas.pointerX, GameCanvas.pointerY, GameConstants.boardBounds);
    }

    private static int toColumn(int x) {

        if(!isPointerInBoard()) {
            return -1;
        }
        // Integer division truncates toward zero, so an x up to cellSize-1 pixels left of 41 still
        // maps to column 0 rather than -1; only the board-bounds check above returns -1 for points
        // off the board. The argument is ignored for the bounds test, which always looks at the
        // live pointer position.
        return (x - 41) / cellSize; //converts an absolute x position throughout the project to the grid x position
    }

    private static int toRow(int y) {

        if(!isPointerInBoard()) {
            return -1;
        }
        // Same truncation as toColumn: with cellSize 20, y = 51..70 gives row 0 and y = 71 gives
        // row 1. The bounds test uses the pointer, not y, so passing a piece coordinate still
        // depends on where the pointer is.
        return (y - 51) / cellSize; //converts an absolute y position throughout the project to the grid y position
    }

    private static void shufflePieces() {
        //routine that shuffles the pieces on the board randomly
        int[] t;
        int p1, p2;

        for (int y = 0; y < shuffleCount; y++) {
            // p1 may equal p2, which makes that round a no-op.
            p1 = Graphics2.randomInRange(0, pieceCount);
            p2 = Graphics2.randomInRange(0, pieceCount);
            t = new int[pieces[p1].length];
            // This swaps the property rows, including the correct position at indices 6 and 7, so
            // a piece's target moves together with its shape.
            System.arraycopy(pieces[p1],0,t,0,pieces[p1].length); //save p1 position array temporarily
            System.arraycopy(pieces[p2], 0, pieces[p1], 0, pieces[p2].length);
            System.arraycopy(t,0,pieces[p2],0,t.length);

            // The shape buffer is sized from piece p1, but the arraycopy only swaps the row
            // references, so the inner arrays move whole between pieces.
            int[][] t2 = new int[pieceShapes[p1].length][pieceShapes[p1][0].length];

            System.arraycopy(pieceShapes[p1],0,t2,0,pieceShapes[p1].length); //save p1 shape array temporarily
            // The shape arrays are allocated at the board-array size and then overwritten with
            // copied row references of the other piece's shape.
            pieceShapes[p1] = new int[pieceShapes.length][pieceShapes[0].length];
            System.arraycopy(pieceShapes[p2],0,pieceShapes[p1],0,pieceShapes[p2].length);
            pieceShapes[p2] = new int[t2.length][t2[0].length];
            System.arraycopy(t2,0,pieceShapes[p2],0,t2.length);
        }

        // Many temporary arrays come from the shuffle, so a collection is requested once
        // afterwards.
        System.gc();
    }

    private static int nextPieceIndex() {
        //returns the next piece in the list suitable for setting on the board given the current

        int select;

        select = selected + 1;

        if (select >= pieceCount) {
            select = 0;
        }

        // The search skips pieces already on the board. If it returns to the starting piece after
        // a full lap, that piece is returned even if it is placed, so callers must not assume an
        // unplaced result.
        while (pieces[select][9] == 1) {                   //find the next applicable piece selection
            select++;

            if (select >= pieceCount) {
                select = 0;
            }

            if (select == selected) {return select;}
        }

        return select;
    }

    private static int previousPieceIndex() {
        //returns the previous piece in the list suitable for setting on the board given the current


        int select;

        select = selected - 1;

        if (select < 0) {
            select = pieceCount - 1;
        }

        // This is the mirror of nextPieceIndex, searching downward with wrap-around and the same
        // full-lap exit.
        while (pieces[select][9] == 1) {                   //find the previous applicable piece selection
            select--;

            if (select < 0) {
                select = pieceCount - 1;
            }

            if (select == selected) {return select;}
        }

        return select;
    }

    //draw all the user interface elements
    private static void drawUi() {
        int x = (240 - boardImage.getWidth(2)) >> 1;
        int y = 225;

        //draw message window
        Graphics2.setColor(0x000000);
        Graphics2.fillRect(x + 2,y + 2,boardImage.getWidth(2) - 4,boardImage.getHeight(2) - 4);
        boardImage.draw(Graphics2.graphics, 2,x,y, 0);

        int piece;

        // The middle term is covered by the last term, so this is true while placing or released.
        if((placing || placedCount == 0 && released || (!placing && released))) {

            // When every piece is placed the tray stays empty.
            if (placedCount >= pieceCount) {return;}

            // A placed selection falls back to the next unplaced piece for the tray preview.
            piece = pieces[selected][9] == 0 ? selected : nextPieceIndex();

            highlightPiece(piece, false);
            drawPieceAt(piece, 120 - ((cellSize * pieces[piece][0]) / 2), 267 - ((cellSize * pieces[piece][1]) / 2), true);
        }


    }

    private static void drawGrid() {
        int x, y;
        Graphics2.setColor(0xAAAAAA);

        for (int p = 0; p < pieceCount; p++) {
            // Morris boards draw each piece's rectangle at its correct spot, while other boards
            // trace every boundary between differing layout ids, once per piece.
            if (Settings.difficulty == MORRIS9 || Settings.difficulty == MORRIS10) {
                Graphics2.drawRect(41 + (cellSize * pieces[p][6]), 51 + (cellSize * pieces[p][7]), pieces[p][2] * cellSize, pieces[p][3] * cellSize);
            } else {
                for (x = 0; x < layout.length; x++) {
                    for (y = 0; y < layout[x].length; y++) {
                        if (y + 1 < layout[x].length) {
                            if (layout[x][y] != layout[x][y + 1]) {
                                Graphics2.drawLine(x * cellSize + 41, (y + 1) * cellSize + 51, (x + 1) * cellSize + 41, (y + 1) * cellSize + 51);
                            }
                        }

                        if (x + 1 < layout.length) {
                            if (layout[x][y] != layout[x + 1][y]) {
                                Graphics2.drawLine((x + 1) * cellSize + 41, y * cellSize + 51, (x + 1) * cellSize + 41, (y + 1) * cellSize + 51);
                            }
                        }
                    }
                }
            }
        }

        Graphics2.setStrokeStyle(0);
    }

    private static void drawAllPieces() {
        //draw all the currently played pieces

        for (int i = 0; i < pieceCount; i++) {
            if (pieces[i][9] != 1) { //   pieces[i][9] == 1 means piece is on the board
                continue;
            }

            drawPiece(i);
        }
    }

    //initialize the layout of the board in one array
    private static void buildLayout() {
        int x, y;
        int shift = 0;
        int shift_2 = 0;

        layout = new int[boardSize][boardSize];
        pieceSizes = new int[pieceCount];

        if(pieceCount == 16) {

          // The pairing formula only tiles even dimensions, so an odd board leaves layout all
          // zeros and pieceSizes unfilled.
          if(boardSize % 2 != 0) {
              System.out.println("WARNING: NO ALGORITHM FOR ODD DIMENSIONS YET!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
              return;
          }

          for (y = 0; y < (boardSize); y++) {
              for (x = 0; x < (boardSize); x++) {
                  shift = (x % 2) == 0 ? x / 2 : (x - 1) / 2;
                  shift_2 = (y % 2) == 0 ? (y + y) + 1 : (y + y) - 1;

                  // For a 16-piece board, each piece covers a 2-wide column pair; shift is x / 2
                  // and shift_2 is 2y+1 on even rows and 2y-1 on odd rows. For x = 2, y = 0 this
                  // gives 1 + 1 - 1 = 1, and for x = 0, y = 1 it gives 0 + 1 - 1 = 0, so rows 0
                  // and 1 share ids and a piece starts as a 2x2 block.
                  layout[x][y] = (shift + shift_2) - 1;
              }
          }

  	  // Sizes are counted only after the whole layout is filled, because the shift routines
  	  // compare these counts before moving a cell.
  	  countPieceSizes();

	} else
	 if(pieceCount == 9) {
	
	  for (x = 0; x < (boardSize); x++) {
	      for (y = 0; y < (boardSize); y++) {
	        // The 9-piece board is cut at columns and rows 3 and 5 into a 3x3 grid of rectangles,
	        // numbered left to right, then top to bottom; the last band runs to boardSize.
	        if(x < 3 && y < 3) {
		  layout[x][y] = 0;
		} else
		if(x < 5 && y < 3) {
		    layout[x][y] = 1;
		} else
		if(x < (boardSize) && y < 3) {
		     layout[x][y] = 2;
		} else
		if(x < 3 && y < 5) {
		     layout[x][y] = 3;
		} else
		if(x < 5 && y < 5) {
		     layout[x][y] = 4;
		} else
		if(x < (boardSize) && y < 5) {
		     layout[x][y] = 5;
		} else
		if(x < 3 && y < (boardSize)) {
		     layout[x][y] = 6;
		} else
		if(x < 5 && y < (boardSize)) {
		     layout[x][y] = 7;
		} else
		if(x < (boardSize) && y < (boardSize)) {
		     layout[x][y] = 8;
		}
	       
	    }
	 }
	
       }

       }

  private static void countPieceSizes() {
      //counts the cells of each piece, leaving out the last row and column
      for(int i = 0; i < pieceCount; i++) {

	  // The last row and column are left out of the count, so a piece touching the far edge
	  // reports fewer cells than it really has.
	  for (int x = 0; x < (boardSize - 1); x++) {
	      for (int y = 0; y < (boardSize - 1); y++) {

	     if(layout[x][y] ==  i) {
		pieceSizes[i]++;
	     }

	  }
       }

    }

 }

    private static void buildBoardPattern() {
       int x, y;
       int piece;

       for (x = 0; x < (boardSize - 1); x++) {
           for (y = 0; y < (boardSize - 1); y++) {
           	int current_piece = layout[x][y];

		System.out.println("current_piece: " + current_piece);
	   	System.out.println("next piece: " + layout[x][y + 1]);
		// Only where the piece to the right has the next id does the shuffle try a vertical shift;
		// y then skips one row so the same pair is not shifted twice.
		if(layout[x + 1][y] - layout[x][y] == 1) {
		   tryMovePiece(x, y, true);
		   y = y + 1;
		  }

           }

	   // This is always true inside the loop. The second pass walks with the roles swapped,
	   // reading layout[y][x], so it looks along a row for horizontal boundaries.
	   if(x < (boardSize - 1)) {
	     for (y = 0; y < (boardSize - 1); y++) {
              piece = layout[y][x];
              if (piece != layout[y + 1][x]) {
                  tryMovePiece(y, x, false);
                  y = y + 1;
              }
           }

           }

        }
    }

    private static void addHotspots() {
        // Hotspots are rebuilt from scratch every frame, so stale pieces never stay clickable.
        GameCanvas.resetButtons();

        if(released) {
            addTrayHotspots();

            addPlacedHotspots();
        } else {
            int p = pieces[selected][9] == 0 ? selected : nextPieceIndex();

            addHotspotsAt(p,pieces[p][10], pieces[p][11]);
        }
    }

    private static void addPlacedHotspots() {
        for (int i = 0; i < pieceCount; i++) {
            if (pieces[i][9] != 1) {
                continue;
            }

            addBoardHotspots(i);

        }
    }

    private static void addTrayHotspots() {
        int p;

        if((placing || placedCount == 0 && released || (!placing && released))) {

            if (placedCount >= pieceCount) {return;}

            p = pieces[selected][9] == 0 ? selected : nextPieceIndex();

            int pieceW = (cellSize * pieces[p][0]);
            int pieceH = (cellSize * pieces[p][1]);

            addHotspotsAt(p,120 - (pieceW / 2), 267 - (pieceH / 2));

            // Two fixed 60x60 hotspots sit beside the tray; they send key codes -3 and -4, read as
            // keys 3 and 4, which step the selection to the next and the previous piece.
            GameCanvas.addButton(-3, 16, 237, 60, 60);
            GameCanvas.addButton(-4, 164, 237, 60, 60);
        }
    }

    /**
     * accepts input and moves things around.
     */
    private static void handleInput() {
        int i;

        // 11, 3 and 4 act on the frame the key goes down (getLastKey stays set while held): a
        // held touch would otherwise take the grab offset again each frame, so the piece never
        // follows the pointer.
        if ((i = Graphics2.getLastKey()) == 19) {
            if (LevelController.active) {
                GameState.playSound(0, 12, 1);
            }

            if (state == GAME_MEMORIZE) {
                if (LevelController.active) {
                    LevelController.nextPage();
                }
                ResultScreen.setCountdown(false);
                setState(GAME_ACTIVE);
            }

        } else if(i == 11 && Graphics2.isKeyPressed(i)) {

            if ((i = GameCanvas.getSelectedButtonId()) != -1) { //finds the currently selected button id (or puzzle piece)
                selected = i;

                // A tap on the tray panel only starts a drag. Anywhere else, a piece already on
                // the board under the pointer is lifted first, freeing its cells before it moves.
                if(!isPointerOnPanel()) {
                	if(findPieceAtCursor(true) != -1) { //picked up an already placed piece, so lift it off the board
                	  if(setPieceOnBoard(true)) {
                	    GameState.playSound(0, 43, 1);
                	  }
                	}
		}

                // The grab offset keeps the piece at the same spot under the finger while
                // it moves, instead of jumping its corner to the pointer.
                dragOffsetX = GameCanvas.pointerX - pieces[selected][10];
                dragOffsetY = GameCanvas.pointerY - pieces[selected][11];
                dragActive = true;
                released = false;
            }

        } else if(i == 3 && Graphics2.isKeyPressed(i)) {
            //set the cursor at the next available piece
            selected = nextPieceIndex();
        } else if(i == 4 && Graphics2.isKeyPressed(i)) {
            //set the cursor at the previous piece
            selected = previousPieceIndex();
        }

        //we get here if a piece is being released and put down onto the board

        if(GameCanvas.isTouchReleased() && dragActive) {
            //check to see if piece can be set down here
            dragOffsetX = 0;
            dragOffsetY = 0;
            dragActive = false;
            released = true;

	    // A drop outside the board returns the piece to its tray position.
	    if(!isPointerInBoard()) {
		    returnToTray(selected);
            } else {

                if (canPlaceAt()) {
                    if (setPieceOnBoard(false)) {
                        GameState.playSound(0, 42, 1);

                        // After a successful snap, the screen position is moved to the cell's
                        // drawn position on the sheet, so later drags start from where the piece
                        // is shown.
                        pieces[selected][10] = 41 + pieceSheet.getOffsetX(0, toIndex(pieces[selected][4], pieces[selected][5]));
                        pieces[selected][11] = 51 + pieceSheet.getOffsetY(0, toIndex(pieces[selected][4], pieces[selected][5]));
                    }
                } else {
                    returnToTray(selected);
                }

                // The win check runs only after a drop on the board.
                if (isSolved()) {
                    setState(GAME_WIN);

                    return;
                }
            }
        }

        // This runs after release handling, so a piece is moved only while the drag is still
        // active.
        if (GameCanvas.isDragging() && dragActive) {
            pieces[selected][10] = GameCanvas.pointerX - dragOffsetX;
            pieces[selected][11] = GameCanvas.pointerY - dragOffsetY;
        }
    }

}
