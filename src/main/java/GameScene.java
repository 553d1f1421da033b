/**
 * Runs a cannon-defence mini-game driven by messages sent to handleMessage: load the level, start
 * the timer, update, read input, render, release and reset. The player turns a cannon around a
 * base point at (120, 290) and fires shots from a fixed pool of shotCount slots, while enemies
 * from a pool of enemyCount slots spawn above or beside the base and steer toward it. A shot that
 * reaches an enemy either advances that enemy's frame or removes it and adds score. An enemy that
 * reaches the base removes a life. All state is static and parallel arrays share slot indexes, so
 * loadLevel must allocate them before messages 3, 4 and 5 run, and releaseResources drops them
 * again. gameState moves from 0 (waiting) to 2 (playing), then to 1 or 3 (timed end), 4 (closing)
 * and finally -1.
 */
public final class GameScene implements GameConstants
{
	/**
	 * Fixed-point distance added to a shot's position on each update; a non-zero shotStep also
	 * marks the slot as in use.
	 */
	private static final int shotSpeed = Graphics2.toFixed( 3 );
	/**
	 * Animation ids indexed by enemyFrame; each hit moves an enemy to the next index, and reaching
	 * the table length removes it.
	 */
	private static final int[] frameSequence = {1, 2, 3, 4};
	private static final int spawnHeight = panelBottom;	// lowest y of a side spawn; value chosen (220) so side spawns start out of the base's reach

	/**
	 * 0 waits for the intro sprite, 2 is play, 1 and 3 count down before a won or lost result
	 * (setWon receives gameState == 1), 4 closes the game, and -1 matches no case in updateGame.
	 */
	private static int gameState;
	private static int[] enemyX;
	private static int[] enemyY;
	/**
	 * 0 means the slot is neither moved nor drawn. Free slots for spawning are found through
	 * enemySpeed == 0, which resetEnemySlot clears at the same time.
	 */
	private static int[] enemyFrame;
	private static int[] enemySpeed;
    private static int[] enemyAngle;
	private static int[] shotX;
	private static int[] shotY;
	private static int[] shotAngle;
	/**
	 * 0 marks a free shot slot, both for spawnShot and for the hit test.
	 */
	private static int[] shotStep;
	/**
	 * Counts down by Graphics2.frameTime during states 1 and 3.
	 */
	private static int stateTimer;
	private static int timeToPlay;
	/**
	 * Fixed-point angle around the base; Graphics2.rightAngle points the cannon straight up.
	 */
	private static int aimAngle;
	private static int score;
	private static int spawnInterval;
	private static short spawnSpeed;
	private static short maxSpawnSpeed;
	private static short spawnStep;
	/**
	 * Reading of ButtonInput.getTimeRemaining at the last spawn; since remaining time falls,
	 * lastSpawnTime minus the current reading is the time elapsed since that spawn.
	 */
	private static long lastSpawnTime;
	private static byte lives;
	/**
	 * Radius of the base circle used both to place the cannon and for isInRange.
	 */
	private static byte hitRadius;
	private static byte enemyCount;
	private static byte shotCount;

	private static Sprite livesLayer;
	private static Sprite playerLayer;
	private static Sprite hudLayer;
	private static Sprite iconLayer;
	private static Actor[] playerShots;
	private static Actor cannon;
	private static Actor[] enemies;
    private static Actor[] enemyBodies;

	private static boolean fireHeld = false;
	private static boolean boosted	= false;


	private static void render()
	{
		// Shots and enemies are drawn only during play, underneath the HUD drawn below.
		switch ( gameState )
		{
			case 2:
                drawPlayerShots();
                drawEnemies();
                break;
		}

		// State 4 draws nothing, so the closing screen owns the display.
		if ( gameState != 4 )
		{
            drawLives();
            drawAimArrow();
            drawBase();

			if ( !LevelController.aligned )
			{
                drawPlayerIcon();
            }

            addTouchButtons();
        }
    }


	private static void drawLives()
	{
		// Three life slots spaced 25 px apart; slots below lives use frame 0 and the rest frame 1,
		// so with lives = 2 the third slot shows as empty.
		for ( int i = 0; i < 3; i++ )
			hudLayer.draw( Graphics2.graphics, i < lives ? 0 : 1, livesX + i * 25, 35, 0 );
	}


	private static void drawBase()
	{
        livesLayer.draw( Graphics2.graphics, 0, 120, 290, 0 );
	}


	private static void drawAimArrow()
	{
        // Reset on every frame, so the cannon ring and the isInRange radius stay at 94.
        hitRadius = 94;

        // Offset of the cannon from the base, taken from aimAngle.

        int x 	= Graphics2.mulFixed( Graphics2.cos( aimAngle ), Graphics2.toFixed( hitRadius ) );
        // Screen y grows downward, so dY is subtracted from the base y below. At rightAngle, cos
        // is 0 and sin is 1, which puts the cannon at (120, 196).
        int y 	= Graphics2.mulFixed( Graphics2.sin( aimAngle ), Graphics2.toFixed( hitRadius ) );
        int dX  = Graphics2.fromFixed( x );
        int dY  = Graphics2.fromFixed( y );

        // Draw the arrow background

        playerLayer.draw( Graphics2.graphics, 22, 120, 260, 0 );

        // Place the cannon around the base point.
		
        cannon.setPosition( 120 + dX, 290 - dY );
		cannon.draw();

        // Draw the base sprite

        playerLayer.draw( Graphics2.graphics, 0, 120, 230, 0 );

        // Player frame from the aim angle, mirrored below 90 degrees.

        int j;
        int h 	= 0;
        boolean flip 	= false;

        // Maps the aim to player frames 1 to 21. For example, 135° gives (45*20)/45 = 20, plus 1 =
        // 21. 90° gives 1. 60° gives (15*20)/45 = 6, then 21-6-1 = 14, then 15 drawn mirrored.
        // Input clamps keep the angle near 45° to 135°, which keeps h in this range.
        if ( ( j = Graphics2.toDegrees( aimAngle ) ) < 90 )
        {
            h	   = ( ( j - 45 ) * 20 ) / 45;
            h	   = 21 - h - 1;
            flip   = true;
        }
        else
            h	   = ( ( j - 90 ) * 20 ) / 45;

        h += 1;

        playerLayer.draw( Graphics2.graphics, h, 120, 230, flip ? 1 : 0 );
    }


	private static void drawPlayerShots()
	{
		for ( int i = 0; i < shotCount; i++ )
		{
			// Inactive slots are still drawn while the hide animation 9 set by clearShot is
			// playing.
			if ( shotStep[ i ] != 0 )
			{
                int x = Graphics2.fromFixed( shotX[ i ] );
                int y = Graphics2.fromFixed( shotY[ i ] );

                playerShots[ i ].setPosition( x, y );
                playerShots[ i ].draw();
            }
			else
            {
				if ( playerShots[ i ].animation == 9 )
					playerShots[ i ].draw();
            }
        }
    }


	private static void moveShots()
	{
		for ( int i = 0; i < shotCount; i++ )
		{
			if ( shotStep[ i ] != 0 )
			{
                // Move the shot along its angle.
				
                playerShots[ i ].update( Graphics2.frameTime );
				
                // Splits the step into x and y parts along the shot's angle. y is subtracted
                // because screen y grows downward.
                int x = Graphics2.mulFixed( Graphics2.cos( shotAngle[ i ] ), shotStep[ i ] );
                int y = Graphics2.mulFixed( Graphics2.sin( shotAngle[ i ] ), shotStep[ i ] );
				
                shotX[ i ] = Graphics2.addFixed( shotX[ i ], x );
                shotY[ i ] = Graphics2.addFixed( shotY[ i ], -y );
				
                // If the shot is out of bounds we must free the shot.
				
                if ( Graphics2.fromFixed( shotY[ i ] ) <= 0 || Graphics2.fromFixed( shotX[ i ] ) <= -10 || Graphics2.fromFixed( shotX[ i ] ) > 250 )
                    clearShot( i );
            }
			else
			{
                // If the shot animation is active, we must update the animation too.
				
                if ( playerShots[ i ].animation == 9 )
				{
					playerShots[ i ].update( Graphics2.frameTime );
					
                    // Setting animation -1 after the one-shot hide animation stops the slot being
                    // drawn or updated.
                    if ( playerShots[ i ].isFinished() )
                    {
						playerShots[ i ].setAnimation( -1, -1 );
                    }
                }
            }
        }
    }


	private static void spawnShot( int x, int y, int angle, int step )
	{
        // Get a free slot
		
        int j = -1;
		
        // Takes the first free slot; when all shotCount slots are busy the shot is dropped with no
        // sound.
        for ( int i = 0; i < shotCount; i++ )
            if ( shotStep[ i ] == 0 )
			{
                j = i;
                break;
            }
		
        if ( j == -1 )
            return;

        GameState.playSound( 0, 19, 1 );
		
        shotStep[ j ] 	= step;
		
        shotX[ j ]		= x;
        shotY[ j ]		= y;
		
        shotAngle[ j ] 	= angle;
		
        playerShots[ j ].setAnimation( 0, -1 );

        // Pauses the calling thread for 100 ms after each accepted shot; an interruption is
        // ignored.
        try
		{
            Thread.sleep( 100L );
        }
		catch ( Exception ex )
        {
        }
    }


	/**
	 * Frees a shot slot. Animation 9 runs once, keeping the shot visible where it stopped until
	 * moveShots sees the animation finish.
	 */
	private static void clearShot( int i )
	{
		GameState.playSound( 0, 20, 1 );
		
        // Do animation to hide the shot
		
        shotStep[ i ] 	= 0;
		
        shotX[ i ] 		= 0;
        shotY[ i ] 		= 0;
		
        shotAngle[ i ] 	= 0;
		
        playerShots[ i ].setAnimation( 9, 1 );
    }


	private static void drawEnemies()
	{
        for ( int i = 0; i < enemyCount; i++ )
		{
			if ( enemyFrame[ i ] != 0 )
			{
                int x 	= Graphics2.fromFixed( enemyX[ i ] );
                int y 	= Graphics2.fromFixed( enemyY[ i ] );

                enemies[ i ].setPosition( x, y );
                enemies[ i ].draw();

                // The body overlay is drawn only while the one-shot hit animation 10 set in
                // updateEnemies is still running.
                if ( enemyBodies[ i ].animation != 10 || enemyBodies[ i ].isFinished() )
                    continue;

                enemyBodies[ i ].setPosition( x, y );
                enemyBodies[ i ].draw();
            }
			else
            {
				// Freed slots keep drawing while animation 5 (shot down) or 6 (reached the base)
				// plays out.
				if ( ( enemies[ i ].animation == 5 ) | ( enemies[ i ].animation == 6 ) )
					enemies[ i ].draw();
            }
        }
    }


	private static void moveEnemy( int i, int targetX, int targetY )
	{
        // A negative index is ignored.
        if ( i < 0 )
            return;

		int j = 0;

        // Angle of the enemy's offset from the target, recomputed on every update. Subtracting the
        // speed-scaled cos and sin parts below steps the enemy back along that offset toward the
        // target.
        enemyAngle[ i ] = Graphics2.atan2( enemyX[ i ] - Graphics2.toFixed( targetX ), enemyY[ i ] - Graphics2.toFixed( targetY ) );

		// An angle of exactly 0 leaves the enemy in place for this update.
		if ( enemyAngle[ i ] != 0 )
		{
			j 				= Graphics2.mulFixed( Graphics2.cos( enemyAngle[ i ] ), enemySpeed[ i ] );
			int l 			= Graphics2.mulFixed( Graphics2.sin( enemyAngle[ i ] ), enemySpeed[ i ] );
			enemyX[ i ] 	= Graphics2.subFixed( enemyX[ i ], j );
			enemyY[ i ] 	= Graphics2.subFixed( enemyY[ i ], l );
		}
    }


	private static void spawnEnemy( int x, int y, int speed )
	{
        int i = -1;
		
        // Free enemy slots are those whose speed is 0; when none is free the spawn is skipped.
        for ( int j = 0; j < enemyCount; j++ )
            if ( enemySpeed[ j ] == 0 )
			{
                i = j;
                break;
            }
		
        if ( i == -1 )
            return;

        // Spawns below y 160 draw the starting frame index from a range whose upper bound is two
        // lower.
        if ( y >> 8 > 160 )
            enemyFrame[ i ] = Graphics2.randomInRange( 1, frameSequence.length - 2 );
        else
            enemyFrame[ i ] = Graphics2.randomInRange( 1, frameSequence.length );
		
        // While LevelController is active, every spawn starts at index 3.
        if ( LevelController.active )
            enemyFrame[ i ] = 3;
		
        enemySpeed[ i ] 		= speed;
		
        enemyX[ i ] = x;
        enemyY[ i ] = y;
		
        enemyAngle[ i ] = Graphics2.atan2( x - Graphics2.toFixed( 120 ), y - Graphics2.toFixed( 290 ) );
		
        enemies[ i ].setAnimation( frameSequence[ enemyFrame[ i ] ], -1 );
    }


	/**
	 * Frees an enemy slot. k 0 plays the shot-down animation 5 and k 1 plays the reached-base
	 * animation 6, each once; any other k leaves the animation unchanged.
	 */
	private static void resetEnemySlot( int i, int k )
	{
        GameState.playSound( 0, 20, 1 );

        enemySpeed[ i ] 		= 0;
		
        enemyFrame[ i ]         = 0;
		
        enemyX[ i ]             = 0;
        enemyY[ i ]             = 0;
		
        if ( k == 0 )
			enemies[ i ].setAnimation( 5, 1 );
		else if ( k == 1 )
			enemies[ i ].setAnimation( 6, 1 );
    }


	private static void updateEnemies()
	{
		for ( int i = 0; i < enemyCount; i++ )
		{
			if ( enemyFrame[ i ] != 0 )
			{
				enemies[ i ].update( Graphics2.frameTime );

                enemyBodies[ i ].update( Graphics2.frameTime );

                // Every active enemy homes on the base point at (120, 290).
                moveEnemy( i, 120, 290 );
				
                if ( isHitByShot( i ) )
				{
                    // When LevelController is active, a hit advances one page and returns to state
                    // 0 instead of scoring.
                    if ( LevelController.active )
					{
                        resetEnemySlot( i, 0 );
                        LevelController.nextPage();
                        setState( 0 );
                    }
                    else
                    {
                        // A hit moves the enemy to the next index. For example, index 2 becomes 3,
                        // below the table length of 4, so it shows animation 4 with the body
                        // flash, while index 3 becomes 4 and the slot is freed. Every hit adds 5
                        // points.
                        enemyFrame[ i ] += 1;

                        if ( enemyFrame[ i ] >= frameSequence.length )
                            resetEnemySlot( i, 0 );
                        else
                        {
                            enemies[ i ].setAnimation( frameSequence[ enemyFrame[ i ] ], -1 );
                            enemyBodies[ i ].setAnimation( 10, 1 );
                        }

                        score += 5;
                    }
                }

                if ( isInRange( i ) )
				{
                    if ( LevelController.active )
					{
                        resetEnemySlot( i, 1 );
                        // Reaching the base in LevelController mode goes back two pages before
                        // returning to state 0.
                        LevelController.prevPage();
                        LevelController.prevPage();
                        setState( 0 );
                    }
                    else
                    {
                        lives -= 1;

                        // Shrinks the base sprite's layer range to follow the lives left;
                        // loadLevel starts it at 4 for 3 lives.
                        livesLayer.setLayerRange( 0, lives + 1 );

                        for ( int j = 0; j < livesLayer.frameCount; j++ )
                            livesLayer.setAnchor( j, 0, -1, -1 );

                        resetEnemySlot( i, 1 );
                    }
                }
            }
			else
			{
				if ( ( enemies[ i ].animation == 5 ) | ( enemies[ i ].animation == 6 ) )
				{
					enemies[ i ].update( Graphics2.frameTime );
					
                    if ( enemies[ i ].isFinished() )
						enemies[ i ].setAnimation( -1, -1 );
                }
            }
        }
    }


	/**
	 * Circle test between the enemy centre and the base. For example, an enemy at (120, 180) with
	 * a 32 px wide frame is 110 px away, which is within 94 + 16 = 110, so it counts as in range.
	 */
	private static boolean isInRange( int i )
	{
		int type = enemies[ i ].animation;
		int frame = enemies[ i ].frame;
        int p = enemies[ i ].sprite.frameIndex( type, frame );
        int w = enemies[ i ].sprite.getWidth( p );
		int j = enemyX[ i ];
		int k = enemyY[ i ];
        int l = ( j >> 8 ) - 120;
		int r = ( k >> 8 ) - 290;

        if ( Graphics2.sqrt( ( long ) ( l * l ) + r * r ) <= hitRadius + ( w >> 1 ) )
			return true;

		return false;
    }


	private static boolean isHitByShot( int i )
	{
		int type = enemies[ i ].animation;
		int frame = enemies[ i ].frame;
        int p = enemies[ i ].sprite.frameIndex( type, frame );
        int h = enemies[ i ].sprite.getHeight( p );
        int w = enemies[ i ].sprite.getWidth( p );
        // Builds the box from the actor's own centred position, not from enemyX and enemyY. The
        // array holds top, bottom, left and right, in that order.
        int j = enemies[ i ].x - ( w >> 1 );
        int k = enemies[ i ].y - ( h >> 1 );
		int aabb[] = new int[ 4 ];
		aabb[ 0 ] = k;
		aabb[ 1 ] = k + h;
		aabb[ 2 ] = j;
		aabb[ 3 ] = j + w;

        // The first active shot inside the box is cleared and ends the search, so one shot can
        // count against only one enemy.
        for ( int shot = 0; shot < shotCount; shot++ )
		{
			if ( shotStep[ shot ] == 0 )
				continue;

			int x = shotX[ shot ];
			int y = shotY[ shot ];

			if ( ( Utils.containsPoint( Graphics2.fromFixed( x ), Graphics2.fromFixed( y ), aabb ) ) )
			{
				clearShot( shot );
				return true;
			}
        }

		return false;
    }


	private static void setState( int newState )
	{
		gameState = newState;

		// Entering state 1 or 3 starts a 1000-unit countdown and stops the game timer; other
		// states only store the value.
		switch ( newState )
		{
			case 1:
			case 3:
				stateTimer = 1000;
				ButtonInput.disableTimer();
				break;
		}
    }


	private static void updateGame()
	{
		switch ( gameState )
		{
			case 0:
				aimAngle = Graphics2.rightAngle;

				// Play starts with one random enemy once the intro sprite has finished.
				if ( ButtonInput.gameSprite.isFinished() )
				{
					spawnRandomEnemy();
					setState( 2 );
                }

                // In LevelController mode, each scroll position of 128 modulo 256 spawns a fast
                // enemy at (250, 50) and starts play.
                if ( LevelController.active && LevelController.getScrollPos() % 256 == 128 )
				{
					spawnEnemy( Graphics2.toFixed( 250 ), Graphics2.toFixed( 50 ), 640 );
					lastSpawnTime 	= ButtonInput.getTimeRemaining();
					aimAngle 		= Graphics2.rightAngle;
					setState( 2 );
                }
				break;

			case 1:
			case 3:
				stateTimer -= Graphics2.frameTime;
				if ( stateTimer < 0 )
				{
					// Once the countdown falls below 0, the result is reported and the game moves
					// to state 4.
					ButtonInput.setWon( gameState == 1 );
					stateTimer = 6000;
					ButtonInput.hideCursor();
					setState( 4 );
					return;
                }
				break;

			case 2:
				cannon.update( Graphics2.frameTime );
				
                if ( !LevelController.active )
				{
					// Spawns when more than spawnInterval has passed. For example, with an
					// interval of 2000, a last reading of 50000 and a current reading of 47900,
					// the gap is 2100, so an enemy spawns.
					if ( lastSpawnTime - ButtonInput.getTimeRemaining() > spawnInterval )
					{
						spawnRandomEnemy();
						lastSpawnTime = ButtonInput.getTimeRemaining();
					}
				}
				else if ( LevelController.getScrollPos() < 256 && hasNearbyEnemy() && !LevelController.aligned )
					enemySpeed[ 0 ] = 128;

                moveShots();

                if ( !LevelController.aligned )
                    updateEnemies();

                ButtonInput.setPlayerScore( score );
				
                if ( lives <= 0 )
					setState( 3 );

                // The timer running out ends a normal game as a win (state 1), provided the lives
                // check above has not already moved it to 3.
                if ( gameState != 3 && gameState != 1 && gameState != 4 && ( ButtonInput.getTimeRemaining() <= 0L || lives < 0 ) && !LevelController.active )
				{
                    if ( lives < 0 )
						setState( 3 );
					else
						setState( 1 );
                }
				break;

			case 4:
				// Moves to -1 right away so closeGame is called only once.
				ButtonInput.closeGame();
				setState( -1 );
				break;
		}
    }


	private static void handleInput()
	{
		// Key input is ignored while LevelController.aligned is set.
		if ( LevelController.aligned )
			return;
		
        int val = Graphics2.getLastKey();

		switch ( gameState )
		{
			case 2:
				switch ( val )
				{
					// With no key held the cannon shows its idle animation 7; turning shows
					// animation 8.
					case -1:
						cannon.setAnimation( 7, -1 );
						break;

					case 3:
					case 10:
						aimAngle = Graphics2.addFixed( aimAngle, 2 );
						// Turning adds 2 raw angle units per update, clamped at one and a half
						// right angles minus 7.
						if ( aimAngle > Graphics2.rightAngle + ( Graphics2.rightAngle >> 1 ) - 7 )
							aimAngle = Graphics2.rightAngle + ( Graphics2.rightAngle >> 1 ) - 7;
						cannon.setAnimation( 8, -1 );
						break;

					case 4:
					case 12:
						aimAngle = Graphics2.subFixed( aimAngle, 2 );
						// Lower clamp of half a right angle plus 4 units.
						if ( aimAngle < ( Graphics2.rightAngle >> 1 ) + 4 )
							aimAngle = ( Graphics2.rightAngle >> 1 ) + 4;
						cannon.setAnimation( 8, -1 );
						break;

					default:
						break;
				}

                if ( Graphics2.isKeyPressed( 5 ) || Graphics2.isKeyPressed( 11 ) )
				{
					// The shot starts on the aim line, 20 px short of the height of player frame
					// 1, measured from the base.
					int range 	= playerLayer.getHeight( 1 ) - 20;
					int x 		= Graphics2.mulFixed( Graphics2.cos( aimAngle ), Graphics2.toFixed( range ) );
					int y 		= Graphics2.mulFixed( Graphics2.sin( aimAngle ), Graphics2.toFixed( range ) );
					int shot_x 	= Graphics2.toFixed( 120 ) + x;
					int shot_y 	= Graphics2.toFixed( 290 ) - y;

					spawnShot( shot_x, shot_y, aimAngle, shotSpeed );
                }
                break;
        }
    }


	private static boolean hasNearbyEnemy()
	{
		boolean flag = false;

        for ( int i = 0; i < enemyCount; i++ )
		{
			// Only slots with a non-zero speed are treated as live enemies here.
			if ( enemySpeed[ i ] == 0 )
				continue;

			int posx = enemyX[ i ] >> 8;
			int posy = enemyY[ i ] >> 8;
            int dist = Utils.distance( posx, 120, posy, 290 );

			if ( dist <= 220 )
			{
				flag = true;
				break;
            }
        }

		return flag;
    }


	private static void spawnRandomEnemy()
	{
		int y = Graphics2.randomInRange( -50, spawnHeight );
		int side = 0;
		int x;

        // Negative y spawns above the screen at x 60 to 180. Otherwise side -1 gives x = 60 - 50 =
        // 10 and side 1 gives x = 180 + 50 = 230.
        if ( y < 0 )
			x = Graphics2.randomInRange( 60, 180 );
		else
        {
            // Spawn enemies from either the right or the left side.
			
            side = Graphics2.nextRandom() % 2 != 0 ? -1 : 1;
			
            x = side <= 0 ? 60 : 180;
            x += side * 50;
        }

		// Each random spawn is faster than the last, because spawnSpeed grows by spawnStep and is
		// passed on as the enemy speed.
		spawnSpeed += spawnStep;

        // spawnSpeed is a short that grows by spawnStep on each call.
        spawnEnemy( Graphics2.toFixed( x ), Graphics2.toFixed( y ), spawnSpeed );
    }


	public static void handleMessage( int msg )
	{
		switch ( msg )
		{
			case 0:
				break;

			case 1:
				// Loads one queued resource per message; once loadNext returns false, the level is
				// built and loading is closed.
				if ( !ResourceLoader.loadNext() )
				{
					loadLevel();
					ResourceLoader.finishLoading();
				}
				return;

			case 2:
				// Starts the play timer and measures spawn gaps from its first reading.
				ButtonInput.startTimer( timeToPlay, true );
				lastSpawnTime = ButtonInput.getTimeRemaining();
				ButtonInput.setInit( true );
                return;

			case 3:
				updateGame();
				return;

			case 4:
				handleInput();
				handlePointer();
				return;

			case 5:
				render();
				return;

			case 6:
				releaseResources();
				return;

			case 7:
				// Message 7 rewinds the LevelController pages and text, releases the level, then
				// falls through to queue resources like message 0.
				if ( LevelController.active )
				{
					TextPager.reset();
					LevelController.jumpTo( 0 );
					TextPager.setPage( 0 );
				}

				ButtonInput.hideCursor();
				ButtonInput.setPlayerScore( 0 );
				ButtonInput.clearScreenBuffer();
				releaseResources();
				break;

			case 9:
				ButtonInput.hideCursor();
				ButtonInput.setPlayerScore( 0 );
				// Message 9 empties every shot and enemy slot and resets the aim without reloading
				// anything.
				aimAngle = Graphics2.rightAngle;
				
                for ( int k = 0; k < shotCount; k++ )
				{
					shotStep[ k ] 	= 0;
					shotX[ k ] 		= 0;
					shotY[ k ] 		= 0;
					shotAngle[ k ] 	= 0;
                    playerShots[ k ].setAnimation( -1, -1 );
                }

                for ( int k = 0; k < enemyCount; k++ )
				{
                    enemySpeed[ k ] = 0;
                    enemyFrame[ k ] = 0;
					enemyX[ k ] 	= 0;
					enemyY[ k ] 	= 0;
                    enemies[ k ].setAnimation( -1, -1 );
                }
				return;

			default:
				return;
        }

		// Queue the level resources for loading.
		byte resource_ids[] =           { 8,    0 };
		// Only messages 0 and 7 reach this point. Each resource is given by an id, a file name and
		// an entry count, for two resources.
		String resource_files[] =       { "/16","/15" };
		int resource_entries[] =        { 12,   5 };
		ResourceLoader.beginCategory( 17 );
        ResourceLoader.queue( resource_ids, resource_files, resource_entries, 2 );
		ButtonInput.startTimer( 0, false );
    }


	private static void releaseResources()
	{
        // After this, gameState is -1, so updateGame and handleInput do nothing until loadLevel
        // runs again.
        ResourceLoader.clearCache();
        playerShots = null;
        enemies     = null;
        playerLayer = null;
        hudLayer    = null;
        livesLayer  = null;
		enemyX 		= null;
		enemyY 		= null;
		enemyFrame 	= null;
	    enemySpeed 	= null;
        enemyAngle 	= null;
		shotAngle 	= null;
        shotX 		= null;
        shotY 		= null;
        shotStep 	= null;
		cannon 		= null;
		enemyBodies = null;
		aimAngle = 0;
		score 	= 0;
		lives 	= 0;
		gameState = -1;
		iconLayer = null;
    }


	private static void loadLevel()
	{
        if ( GameCanvas.backgroundImage != null )
			GameCanvas.backgroundImage = null;

        score       = 0;
		gameState 	= 0;

        livesLayer  = ( Sprite )( ResourceLoader.getResource( "/16", 1 ) );
        playerLayer = ( Sprite )( ResourceLoader.getResource( "/16", 2 ) );
        hudLayer    = ( Sprite )( ResourceLoader.getResource( "/15", 5 ) );

        // A range of 0 to 4 matches 3 lives plus one, the same rule updateEnemies uses.
        livesLayer.setLayerRange( 0, 4 );

        for ( int k = 0; k < livesLayer.frameCount; k++ )
            livesLayer.setAnchor( k, 0, -1, -1 );

		aimAngle 	= Graphics2.rightAngle;
		lives 		= 3;
		cannon 		= new Actor();
		iconLayer 	= ( Sprite )( ResourceLoader.getResource( "/16", 9 ) );
		
        Sprite s = ( Sprite )( ResourceLoader.getResource( "/16", 3 ) );
		cannon.setSprite( s );
		cannon.setAnimation( 7, -1 );
		
        // Seven values per level: two play times, spawn speed range, counts and spawn interval.
        int data[] = ( int[] )( ResourceLoader.getResource( "/16", 8 ) );
		
        // Each difficulty reads a row of 7 ints; index 1 is used when Settings.isInPlay() is false
        // and index 0 otherwise.
        timeToPlay 	= !Settings.isInPlay() ? data[ Settings.difficulty * 7 + 1 ] : data[ Settings.difficulty * 7 + 0 ];
		
        spawnSpeed = ( short )( data[ Settings.difficulty * 7 + 2 ] );
		
        maxSpawnSpeed   = ( short )( data[ Settings.difficulty * 7 + 3 ] );
		
        enemyCount  = ( byte )( data[ Settings.difficulty * 7 + 4 ] );
		
        shotCount   = ( byte )( data[ Settings.difficulty * 7 + 5 ] );
		
        spawnInterval = data[ Settings.difficulty * 7 + 6 ];
		
        // Spawn step spreads the speed ramp over the expected number of spawns. For example,
        // speed 100, max 400, timeToPlay 60000 and interval 2000 give 30 spawns and a step of 300
        // / 30 = 10.
        spawnStep = ( short )( ( maxSpawnSpeed - spawnSpeed ) / ( timeToPlay / spawnInterval ) );
		
        // Shots, enemies and enemy bodies all use the same cannon sprite s and differ only in
        // their animation ids.
        playerShots = new Actor[ shotCount ];
		
        for ( int i = 0; i < shotCount; i++ )
		{
            playerShots[ i ] = new Actor();
            playerShots[ i ].setSprite( s );
            playerShots[ i ].setAnimation( 0, -1 );
        }

		enemies = new Actor[ enemyCount ];
        enemyBodies = new Actor[ enemyCount ];
		for ( int j = 0; j < enemyCount; j++ )
		{
			enemies[ j ] = new Actor();
            enemies[ j ].setSprite( s );

            enemyBodies[ j ] = new Actor();
            enemyBodies[ j ].setSprite( s );
        }

		hitRadius 	= 94;
		shotAngle 	= new int[ shotCount ];
        shotX 		= new int[ shotCount ];
        shotY 		= new int[ shotCount ];
        shotStep 	= new int[ shotCount ];
		enemyX 		= new int[ enemyCount ];
        enemyY 		= new int[ enemyCount ];
        enemyFrame 	= new int[ enemyCount ];
	    enemySpeed 	= new int[ enemyCount ];
        enemyAngle 	= new int[ enemyCount ];
    }


	private static void addTouchButtons()
	{
		// Rebuilds the two touch buttons on every rendered frame.
		GameCanvas.resetButtons();
        GameCanvas.addButton( 53, 87, 290, 66, 27 );
        GameCanvas.addButton( 35, 0, 190, 240, 100 );
    }


	private static void handlePointer()
	{
		// Key 17 starts pointer aiming and key 11 sets boosted; both stay set until the touch is
		// released.
		if ( Graphics2.isKeyPressed( 17 ) )
			fireHeld = true;
		else
        {
			if ( Graphics2.isKeyPressed( 11 ) )
				boosted = true;
        }

        if ( GameCanvas.isTouchReleased() )
        {
            fireHeld    = false;
            boosted     = false;
        }

		if ( fireHeld )
        {
            // Aim follows the pointer's x offset from the base against a fixed 100, clamped
            // between half a right angle and one and a half right angles.
            aimAngle = Graphics2.atan2( GameCanvas.pointerX - 120, 100 );
            
            if ( aimAngle < Graphics2.rightAngle >> 1 )
				aimAngle = Graphics2.rightAngle >> 1;
            else if ( aimAngle > Graphics2.rightAngle + ( Graphics2.rightAngle >> 1 ) )
				aimAngle = Graphics2.rightAngle + ( Graphics2.rightAngle >> 1 );

            cannon.setAnimation( 8, -1 );
        }
    }


	// Draws the control icon; frame 3 once boosted is set, frame 2 otherwise.

	private static void drawPlayerIcon()
	{
		iconLayer.draw( Graphics2.graphics, boosted ? 3 : 2, 120, 295, 0 );
	}
}
