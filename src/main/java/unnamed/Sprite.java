package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The most recently constructed sprite is the one static setData loads into.
 */
public abstract class Sprite {

	private static Sprite instance;
	
	public static boolean loaded= false;
	protected Image image = null;
	protected int width;
	protected int height;


	public Sprite() 
	{
		instance = this;
		// image is always null here, because subclass field initialisers have not run yet.
		if (this.image == null) 
		{
			if (GameMidlet.instance.currentScene() == null
					|| GameMidlet.instance.currentScene().map == null) return;

			String imageName = getImageName(); 
			byte[] imageData;
			
			// If the bytes are missing, the name is requested and the sprite is left without an
			// image.
			if ((imageData = GameCanvas.cache.get(imageName)) == null) 
			{
				DownloadManager.download(imageName);
				return;
			}
            
			this.loadImage(imageData);
            
			
		}
	}
	
	
	public static String getImageName()
	{
            // Builds the file name from the map id's high part and low four bits, e.g. id 0x23
            // gives "2_3.png".
            return String.valueOf(GameMidlet.instance.currentScene().map.formatVersion >> 4)+"_"+
               String.valueOf(GameMidlet.instance.currentScene().map.formatVersion & 0xf)+".png";

		
	}

	
	public abstract void draw(Graphics paramGraphics);
	
	public static void setData(byte[] data)
	{
            instance.loadImage(data);
	}
    
	public static void init()
	{
		
	}

	
	protected void loadImage(byte[] data)
	{
                
		this.image = Image.createImage(data, 0, data.length);
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
	}
}
