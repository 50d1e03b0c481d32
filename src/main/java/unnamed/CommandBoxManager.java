/*
 * Process-wide singleton that stores screen rectangles for a command area and answers hit tests
 * against them; the boxes and segment count must be set before they are queried.
 */
package unnamed;

public final class CommandBoxManager 
{

	private Rect primaryBox;
	private Rect leftBox;
	private Rect rightBox;
	private int segmentCount;
	private Rect overlayBox;
	private static CommandBoxManager instance=null;
	private LogViewer log = LogViewer.getInstance();	
	
	//private constructor
	private CommandBoxManager()
	{
		leftBox=null;
		primaryBox=null;
	}

	public static synchronized CommandBoxManager getInstance()
	{
		if(instance==null)
		{
			instance = new CommandBoxManager();
		}
		return instance;
	}
	
	public final void setPrimaryBox(Rect rect)
	{
		this.primaryBox=rect;
		log.trace("Command Box is = "+primaryBox);
	}
	
	public final boolean hitTestLeft(int x, int y)
	{
		return leftBox.contains(x,y);
	}
	
	public final boolean hitTestPrimary(int x, int y)
	{
		return primaryBox.contains(x,y);
	}
	
	public final void setLeftBox(Rect rect)
	{
		this.leftBox=rect;
	}
	
	/**
	 * Compares against half of primaryBox.right, not the box's centre: with right at 480, any x
	 * below 240 is the left half.
	 */
	public final boolean isInLeftHalf(int x)
	{
		if(x<primaryBox.right/2)
			return true;
		else
			return false;
	}
	
	public final void setRightBox(Rect rect)
	{
		this.rightBox=rect;
	}
	
	public final void setSegmentCount(int count)
	{
		this.segmentCount=count;
	}
	
	/**
	 * Splits rightBox's height into segmentCount equal strips and returns the strip under y, or -1
	 * outside the box; segmentCount must be above zero and no larger than the box height. Example:
	 * top 0, bottom 100 and 3 segments give a height of 33, so y 99 yields 3, clamped to 2.
	 */
	public final int getSegmentIndex(int x, int y)
	{
		if(rightBox.contains(x,y))
		{			
			int segmentHeight=(rightBox.bottom-rightBox.top)/segmentCount;
			int segmentIndex=Math.min((y-rightBox.top)/segmentHeight, segmentCount-1);
			
			return segmentIndex;
		}
		
		return -1;		
	}
	
	public final void setOverlayBox(Rect rect)
	{
		overlayBox=rect;
	}
	
	public final boolean hitTestOverlay(int x, int y)
	{
		if(overlayBox!=null)
			return overlayBox.contains(x,y);
		return false;
	}
	
}
