/*
 * Full-screen canvas that forwards painting, visibility changes and key events to static handlers
 * in AppTHQpeve. A size change stores the new size and a flag under repaintLock, asks AppTHQpeve
 * for a repaint and calls repaint; the next paint clears the flag before drawing at the current
 * size.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas{

	/**
	 * Set when the screen size changed since the last paint.
	 */
	private boolean needsRepaint;

	/**
	 * Saved width of resized screen.
	 */
	private int pendingWidth;

	/**
	 * Saved height of resized screen.
	 */
	private int pendingHeight;

	
	
	/**
	 * Guards needsRepaint and the pending size, which sizeChanged writes and paint reads in
	 * separate calls.
	 */
	private Object repaintLock = new Object();
	

	protected final void paint(Graphics graphics) {
		
		synchronized (this.repaintLock)
		{
			
			if(this.needsRepaint)
			{
				
				this.needsRepaint = false;
			}
		}
		AppTHQpeve.paintFrame(graphics, getWidth(), getHeight());
		
	}
	
	protected final void showNotify()
	{
		AppTHQpeve.onCanvasShown();
	}

	protected final void hideNotify()
	{
		AppTHQpeve.pause();
	}

	protected final void keyPressed(int key)
	{	
		AppTHQpeve.keyPressed(key);
	}

	protected final void keyReleased(int key)
	{
		AppTHQpeve.keyReleased(key);
	}

	protected final void sizeChanged(int width, int height)
	{
		synchronized (repaintLock)
		{
			needsRepaint = true;
			pendingWidth = width;
			pendingHeight = height;
		}

		AppTHQpeve.requestRepaint(true);

		repaint();
	}
	
}
