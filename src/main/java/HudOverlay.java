/**
 * HUD overlay for the bottom menu messages.
 * 
 * <p>This class has no instance state, all methods and variables are static.
 */
public final class HudOverlay
{
    private static int leftMessage;
    private static int rightMessage;
    private static int centerMessage;


    static void drawMessages()
	{
        Sprite spr = GameCanvas.getHudSprite();

		// A message of -1 hides that slot's text. -2 shows only the corner icon drawn below.
		if ( leftMessage > -1 )
		{
            if ( spr != null )
			{
                spr.draw( Graphics2.graphics, 6, 0, 320, 0 );
            }

			TextRenderer.getSmallFont().setPalette( 1 );
			TextRenderer.getSmallFont().drawText( Graphics2.graphics, Graphics2.getString( leftMessage ), 4, LayoutConstants.softKeyLabelY, 36 );
        }

		if ( rightMessage > -1 )
		{
            if ( spr != null )
			{
                int rightWidth = spr.getWidth( 5 );
                spr.draw( Graphics2.graphics, 5, 240 - rightWidth, 320, 0 );
            }

			TextRenderer.getSmallFont().setPalette( 1 );
			TextRenderer.getSmallFont().drawText( Graphics2.graphics, Graphics2.getString( rightMessage ), LayoutConstants.rightSoftKeyX, LayoutConstants.softKeyLabelY, 40 );
        }

		if ( centerMessage > -1 )
		{
			TextRenderer.getSmallFont().setPalette( 1 );
            TextRenderer.getSmallFont().drawText( Graphics2.graphics, Graphics2.getString( centerMessage ), 120, LayoutConstants.softKeyLabelY, 33 );
        }

        if ( spr != null )
		{
            int iconWidth = spr.getWidth( 18 ) + 1;
            int iconHeight = spr.getHeight( 18 ) + 1;

			// Only one corner icon is drawn, and the left slot takes precedence.
			if ( leftMessage == -2 )
			{
				if ( spr != null )
				{
                    spr.draw( Graphics2.graphics, 18, 1, 320 - iconHeight, 0 );
                }
            }
			else if ( rightMessage == -2 )
			{
				if ( spr != null )
                	spr.draw( Graphics2.graphics, 18, 240 - iconWidth, Graphics2.getScreenHeight() - iconHeight, 0 );
            }
        }
    }


	/**
	 * Basic method to display bottom menu messages.
	 */
	static void showMessage( int left, int right )
	{
		setMessages( left, -1, right );
    }


	/**
	 * Sets the left, center and right bottom menu messages and updates the two buttons.
	 */
	private static void setMessages( int left, int center, int right )
	{
		leftMessage 	= left;
		rightMessage 	= right;

        GameCanvas.setButtonEnabled( 0, left != -1 );
        GameCanvas.setButtonEnabled( 1, right != -1 );

        // A -2 slot gets a narrower 33-pixel button, sized for the icon rather than text.
        GameCanvas.setButtonWidth( 0, left == -2 ? 33 : 60 );
        GameCanvas.setButtonWidth( 1, right == -2 ? 33 : 60 );

		// Center text has no button and is drawn only when it is above -1.
		centerMessage 	= center;
    }


	/**
	 * Returns the last message that was set by a call to showMessage or setMessages()
	 */
	public static int getLeftMessage()
	{
		return leftMessage;
	}


	/**
	 * Returns the last message that was set by a call to showMessage or setMessages()
	 */
	public static int getRightMessage()
	{
		return rightMessage;
	}
}
