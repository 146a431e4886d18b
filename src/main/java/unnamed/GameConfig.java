package unnamed;

import java.util.Hashtable;

/**
 * Shared mutable game state and settings, held in statics so every screen reads and writes the
 * same values.
 */
public class GameConfig
{
    public static int maxVisible = 80;
    public static int score = 0;
    
    public static Drawable fixedTasks[];
    public static Drawable sideTasks[];
    public static Hashtable cacheTable = new Hashtable();
    public static AnimatedSprite app;
    public static int frameCount = 0;
    public static int lives = 0;
    public static int jumpHeight = 12;
    
    
    public static int playerCount = 2;
    public static int gravity = 20;
    public static int timer = 0;
    public static boolean paused = false;
    public static int bonus = 0;
    public static int level = 0;
    public static int retryDelay = 10;
    public static int difficulty = 1;
    public static boolean muted = false;

    public static int maxHealth = 7;
    
    public static String getChannelCode(){
    	
    	// Reads the application descriptor attribute; the fixed code is returned when the
    	// attribute is absent.
    	String cc = GameMidlet.instance.getAppProperty("ChannelCode");
    	if(cc==null){
    		cc = "CCCCABSV";
    	}
    	return cc;
    }
    
     
    public static String getVersion(){
    	
    	// Falls back to a fixed version string when the descriptor does not declare one.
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
    	
    	// Devices may not report a platform, so this returns the same name as getGenericProfile
    	// instead of null.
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
