/*
 * Holds mutable static settings and counters shared across the game, plus accessors that describe
 * the running build and device. Channel code and version come from application properties read
 * through GameMidlet.instance, so that field must be assigned before either is called. Each
 * accessor returns a fixed fallback string when its property is absent.
 */
package unnamed;

import java.util.Hashtable;

public class GameConfig
{
    public static int maxVisible = 80;
    public static int score = 0;
    
    public static Drawable fixedTasks[];
    public static Drawable sideTasks[];
    /**
     * Raw Hashtable, so keys and values are untyped and any casts happen at the use sites.
     */
    public static Hashtable cacheTable = new Hashtable();
    public static AnimatedSprite glyphSprite;
    public static int glyphFrame = 0;
    public static int digitBase = 0;
    public static int digitStripSize = 12;
    
    
    public static int effectDelay = 2;
    public static int gravity = 20;
    public static int leadDistance = 0;
    public static boolean paused = false;
    public static int bonus = 0;
    public static int outlineStyle = 0;
    public static int slideLimit = 10;
    public static int slideStep = 1;
    public static boolean base64Sprites = false;

    public static int speedScale = 7;
    
    public static String getChannelCode(){
    	
    	// The "ChannelCode" attribute is looked up on the running MIDlet; when it is missing, the
    	// constant below is returned unchanged.
    	String cc = GameMidlet.instance.getAppProperty("ChannelCode");
    	if(cc==null){
    		cc = "CCCCABSV";
    	}
    	return cc;
    }
    
     
    public static String getVersion(){
    	
    	String ver = GameMidlet.instance.getAppProperty("MIDlet-Version");
    	if(ver==null){
    		ver = "2.5";
    	}
    	return ver;
    }
    
    public static String getBigProfile(){
    	return "Midp2Big";
    }
    
    public static String getGenericProfile(){
    	return "GenericMidp2";
    }
    
    public static String getModel(){
    	
    	// Uses the standard MIDP platform system property and falls back to the same string that
    	// getGenericProfile returns.
    	String ver = System.getProperty("microedition.platform");
    	if(ver==null){
    		ver = "GenericMidp2";
    	}
    	return ver;
    }
    
    public static Object getTag() {
        return "PiP";
    }

}
