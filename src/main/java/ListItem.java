/*
 * Holds one menu row's icon, label and selection flag, and paints them at a vertical position
 * derived from the row index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListItem 
{
    public Image image;
    public String label;
    public boolean selected;
    public final int row;
    
    public ListItem( GameCore menu_test , Image img , int y , String lbl )
    {
        if( img != null )
        	image = img;
        else
			try
			{
				image = Image.createImage( "/i.png" );
			}
			catch( Exception ex ) {}
        row = y;
        label = lbl;
        
        // A null label becomes empty so paint can call toUpperCase on it.
        if( label == null )
        	label = "";
        
        selected = false;
    }
    
    public final void paint(Graphics g) 
    {
        // Row times 960 shifted right by 4 is row times 60, so row 2 centres at 80 + 120 + 2 =
        // 202.
        int y = 80 + ( (row * 320 * 3) >> 4 ) + 2;
        GameCore.bufferGraphics.drawImage( image, 22, y + 1, Graphics.VCENTER | Graphics.LEFT );
        GameCore.mainFont.drawText( g, label.toUpperCase(), 74, y, Graphics.VCENTER | Graphics.LEFT );
        
        if( selected )
        {
            // The two nested rectangles form a two-pixel red frame.
            g.setColor( 0xF10000 );
            g.drawRect( 21, y - 20 - 5, 196, 51 );
            g.drawRect( 22, y - 20 - 4, 194, 49 );
        }
    }
    
    public final void release()
    {
        // Paint must not run after this, since it reads the label.
        image = null; 
        label = null;   
    }
}
