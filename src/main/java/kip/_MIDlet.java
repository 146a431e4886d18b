/*
 * Game-specific entry point built on GameMidlet. At resource init it sets build variables for the
 * scripts. When the game starts it reads the file-type table from client.data and creates the
 * ActionHandler scene. Each frame, update advances panels, commands, queued tasks, actors, the
 * network and the screen, sends a keep-alive packet and ticks the task arrays. render draws the
 * screen, the two panel ranges, command output and the overlay. onEvent dispatches incoming
 * messages by type, mostly download and sprite updates. The gameScene field gates update and
 * render, so nothing runs or draws until onGameStarted has set it.
 */
package kip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.ActionHandler;
import unnamed.ActorRegistry;
import unnamed.Audio;
import unnamed.Command2;
import unnamed.Command3;
import unnamed.CommandDispatcher;
import unnamed.CommandRunner;
import unnamed.Connection;
import unnamed.Clock;
import unnamed.Colors;
import unnamed.Constants;
import unnamed.ByteDecorator;
import unnamed.DownloadQueue;
import unnamed.FontUtils;
import unnamed.GameConfig;
import unnamed.GameMidlet;
import unnamed.GameState;
import unnamed.ImageHolder;
import unnamed.Logger;
import unnamed.MenuManager;
import unnamed.Npc;
import unnamed.Network;
import unnamed.Overlay;
import unnamed.Panels;
import unnamed.ResourceFile;
import unnamed.Scene;
import unnamed.Settings;
import unnamed.AppContext;
import unnamed.GameScriptHandler;
import unnamed.SpriteReader;
import unnamed.StreamUtil;
import unnamed.InputState;
import unnamed.TaskQueue;
import unnamed.Widget;
import unnamed.ScrollingMapView;

public class _MIDlet extends GameMidlet
{

  /**
   * Each call builds a new GameScriptHandler for the given host to serve as the script dispatcher.
   */
  public final CommandDispatcher createVm(Object host)
  {
    return new GameScriptHandler(host);
  }

  public final void initResources()
  {
    // Besides the frame rate, this value is the wrap limit for Colors.frameTimer in update.
    Settings.frameRate = 30;

    // Device and build details become named script variables, so script code can read the model,
    // version, profiles, channel and revision.
    CommandDispatcher.putVariable("varModel", Settings.getModel());
    CommandDispatcher.putVariable("varVersion", Settings.getVersion());
    CommandDispatcher.putVariable("varUIModel", Settings.getBigProfile());
    CommandDispatcher.putVariable("varJVMCode", Settings.getGenericProfile());
    CommandDispatcher.putVariable("varChannelCode", Settings.getChannelCode());
    CommandDispatcher.putVariable("varRevision", GameConfig.getTag());
    
    // With debug mode off, renderOverlay draws nothing and only clears AppContext.debugMessage.
    Settings.debugMode = false;
    GameConfig.base64Sprites = true;
  }
  
  public final void onGameStarted()
  {
    // The shared file store is typed Audio; its loader, file-type table and sound players are all
    // reset here.
    Audio store = AppContext.fileStore;
    // The loader is flushed and the file-type table cleared before the table is read, so a second start
    // does not keep stale names.
    store.loader.flush();
    store.fileTypes.clear();
    
    // The table comes from the bundled client.data resource, which is read in full and parsed from
    // memory.
    byte[] data = ResourceFile.read("client.data");
    
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    
    // Any read failure ends the table load early, and the entries already added are kept.
    try {
        // The stream is a count followed by that many entries of a string name and two ints;
        // only the first int is kept.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
          String name = StreamUtil.readString(in);
          int value = in.readInt();
          // the second value of each entry is skipped
          in.readInt();
          // The file-type table holds the name against its first int, boxed because a Hashtable-style
          // map needs objects.
          store.fileTypes.put(name, new Integer(value));
        }
    }
    catch (Exception e) {
      
    }
    // The store and its sound players are flushed only after the table is loaded, so whatever they
    // reload can see the new file types.
    store.flush();
    store.soundPlayers.flush();
      
    // Setting gameScene first lets update and render start working, and lets the game_init command
    // find the scene in place.
    gameScene = new ActionHandler();
    CommandRunner.post("game_init", null);
  }
  
  /**
   * Each room package is shown through a new ScrollingMapView.
   */
  public final Colors createLayer(Command3 roomPackage)
  {
    return new ScrollingMapView(roomPackage);
  }
      
  public final void update()
  {
    // Until onGameStarted has set the scene, no subsystem is ticked.
    if (gameScene == null) {
      return;
    }
    
    try
    {
      // The time is taken once, at the start of the frame, and used only for the keep-alive check.
      long now = System.currentTimeMillis();
      if ((gameScene != null) && 
        (gameScene.screen != null)) {
        // Panels of layers 100..200 are updated before commands run, then those of 0..100 before
        // the screen ticks; render draws those two ranges as separate layers.
        gameScene.items.update(100, 200);
      }
      CommandRunner.tick();
      TaskQueue.processQueue();
      if (gameScene != null)
      {
        ActorRegistry.update();
        Network.poll();
        Colors.advanceTime();
        // The timer wraps by subtracting the frame rate rather than by resetting, so any overshoot
        // carries over: at a rate of 30, a timer of 33 becomes 3.
        if (Colors.frameTimer >= Settings.frameRate) {
          Colors.frameTimer -= Settings.frameRate;
        }
        if (gameScene.screen != null)
        {
          gameScene.items.update(0, 100);
          gameScene.screen.tick();
        }
      }
      // keep-alive message at most every 15 seconds
      if ((Connection.packetConnection != null) && 
        (now > lastPingTime + 15000L) && 
        (gameScene.session != null))
      {
        // The keep-alive is a type 102 packet carrying Clock.now(). lastPingTime starts at 0 and
        // changes only when a packet is sent, so the first frame with a connection and a session
        // sends at once.
        Command2 ping = new Command2(102);
        ping.writeInt(Clock.now());
        Connection.send(ping);
        lastPingTime = now;
      }
      int i;
      // Every fixedTasks slot is ticked without a null check, while null slots in sideTasks are
      // skipped.
      if (Settings.fixedTasks != null) {
        for (i = 0; i < Settings.fixedTasks.length; i++) {
          Settings.fixedTasks[i].tick();
        }
      }
      if (Settings.sideTasks != null) {
        for (i = 0; i < Settings.sideTasks.length; i++) {
          if (Settings.sideTasks[i] != null) {
            Settings.sideTasks[i].tick();
          }
        }
      }
      Overlay.update();
      // A press is seen for one frame; after that only a key still held (the odd bit) counts
      InputState.pressedBits &= 0xAAAAAAAAAAAAAAAAL;
    }
    catch (Exception e)
    {
      // An exception is printed and the rest of the frame is skipped, including the pressed-bit
      // mask, so a press can last one more frame. The next call runs normally.
      e.printStackTrace();
    }
  }
  
  public final void render(Graphics g)
  {
    if (gameScene != null)
    {
      Scene scene;
      // The scene comes from GameMidlet.instance, which for this class is gameScene.
      if (((scene = GameMidlet.instance.getScene()) != null) && (scene.screen != null))
      {
        // The screen draws from the camera x and the frame timer, then the panels of layers 0..100
        // are drawn above it.
        scene.screen.render(g, Colors.cameraX, Colors.frameTimer);
        Panels.drawLayer(g, 0, 100);
      }
      // The clip is reset to the full screen so that command output is not cut by a clip left over
      // from the screen or panels.
      g.setClip(0, 0, Colors.screenWidth, Colors.screenHeight);
      CommandRunner.paint(g);
      if ((scene != null) && (scene.screen != null)) {
        Panels.drawLayer(g, 100, 200);
      }
      Overlay.draw(g);
    }
  }

  /**
   * Types not listed fall through untouched. The 101, 99 and -1 cases leave handled unset, while
   * every other listed case marks the message handled.
   */
  public final void onEvent(Command2 message)
  {
    switch (message.type)
    {
      case 610: 
        DownloadQueue.onFilesReceived(message);
        message.handled = true;
        break;
      case 101: 
        DownloadQueue.onDownloadReturn(message);
        break;
      case 99: 
        DownloadQueue.onFileChunk(message);
        break;
      
      case -1: 
        // For an error packet, the request id, op code and text are read, then the message is
        // rewound so any later reader starts from the beginning.
        int requestId = message.readId();
        short opCode = message.readShort();
        String error = message.readString();
        message.rewind();
        Logger.log(">>> " + requestId + " OpCode : " + opCode + " : ERROR : " + error);
        break;
      
      case 1689: 
        GameState.setRunning(false);
        message.handled = true;
        break;
      case 3017: 
        // This case and cases 1639 and 1686 each position one sprite from an id and two shorts,
        // differing only in the two flags passed on.
        SpriteReader.setSpritePosition(message.readId(), message.readShort(), message.readShort(), true, true);
        message.handled = true;
        break;
       
    case 3015: 
      SpriteReader.readSprite(message, true);
      message.handled = true;
      break;
    case 1640: 
      // The batched cases read a byte count, then that many records of the same shape as their
      // single-sprite counterparts.
      int count = message.readByte();
      for (int i = 0; i < count; i++) {
        SpriteReader.setSpritePosition(message.readId(), message.readShort(), message.readShort(), false, false);
      }
      message.handled = true;
      break;
    case 3020: 
      count = message.readByte();
      for (int i = 0; i < count; i++) {
        SpriteReader.setSpriteVisible(message.readId(), true);
      }
      message.handled = true;
      break;
    case 1642: 
      count = message.readByte();
      for (int i = 0; i < count; i++) {
        SpriteReader.setSpriteVisible(message.readId(), false);
      }
      message.handled = true;
      break;
    case 3019: 
      SpriteReader.setSpriteVisible(message.readId(), true);
      message.handled = true;
      break;
    case 1641: 
      SpriteReader.setSpriteVisible(message.readId(), false);
      message.handled = true;
      break;
    case 3018: 
      count = message.readByte();
      for (int i = 0; i < count; i++) {
        SpriteReader.setSpritePosition(message.readId(), message.readShort(), message.readShort(), true, true);
      }
      message.handled = true;
      break;
    case 1644: 
      count = message.readByte();
      for (int i = 0; i < count; i++) {
        SpriteReader.readSprite(message, false);
      }
      message.handled = true;
      break;
    case 1643: 
      SpriteReader.readSprite(message, false);
      message.handled = true;
      break;
    case 1639: 
      SpriteReader.setSpritePosition(message.readId(), message.readShort(), message.readShort(), false, false);
      message.handled = true;
      break;
    case 1646: 
      int actorId = message.readId();
      Npc npc;
      // The player, which this client moves itself, and a missing actor are both ruled out before
      // the cast result is used.
      if (((npc = (Npc)ActorRegistry.findActor(actorId)) != Constants.player) && (npc != null)) {
        SpriteReader.readSpriteAttributes(message, npc, false);
      }
      message.handled = true;
      break;
    case 1648: 
      actorId = message.readId();
      // The two ints are stored as the actor's group and subGroup, then command 20112 is sent to
      // it.
      int left = message.readInt();
      int width = message.readInt();
      if (((npc = (Npc)ActorRegistry.findActor(actorId)) != Constants.player) && (npc != null))
      {
        npc.group = left;
        npc.subGroup = width;
        npc.sendCommand(20112, null);
      }
      message.handled = true;
      break;
    case 1686: 
      SpriteReader.setSpritePosition(message.readId(), message.readShort(), message.readShort(), true, false);
      message.handled = true;
      break;
    }
  }
  
  public final ImageHolder createMinimap()
  {
    // Each call returns a new ByteDecorator as the minimap.
    return new ByteDecorator();
  }
  
  public final MenuManager getMenuManager()
  {
    // A new MenuManager is built on every call.
    return new MenuManager();
  }
  
  public final Widget getPlayer()
  {
    return GameState.instance.player;
  }
  
  public final Scene getScene()
  {
    return gameScene;
  }
  
  public static void addLogLine(String line)
  {
    // The oldest line is dropped only when more than five are held, so the list tops out at six
    // lines: with six held, one is removed and one added.
    if (logLines.size() > 5) {
      logLines.removeElementAt(0);
    }
    logLines.addElement(line);
  }
  
  public final void renderOverlay(Graphics g)
  {
    try
    {
      if (Settings.debugMode)
      {
        g.setClip(0, 0, Colors.screenWidth, Colors.screenHeight);
        if (AppContext.debugMessage != null) {
          // Rows are measured upward from the screen bottom in font heights: the debug message
          // sits 12 rows up, and the N, P, C and M counters sit 7, 6, 5 and 4 rows up.
          FontUtils.drawShadowText(g, AppContext.debugMessage, 10, Colors.screenHeight - FontUtils.fontHeight * 12, 16777215, 0, 20);
        }
        if (logLines.size() > 0) {
          for (int i = 0; i < logLines.size(); i++) {
            // Log lines are stacked from the top, starting at y = 5, one font height apart.
            FontUtils.drawShadowText(g, (String)logLines.elementAt(i), 10, 5 + FontUtils.fontHeight * i, 16777215, 0, 20);
          }
        }
        String actorsText = " N: " + ActorRegistry.activeActors.size();
        FontUtils.drawShadowText(g, actorsText, 10, Colors.screenHeight - FontUtils.fontHeight * 7, 16777215, 0, 20);
        String pendingText = " P: " + AppContext.pendingCount;
        FontUtils.drawShadowText(g, pendingText, 10, Colors.screenHeight - FontUtils.fontHeight * 6, 16777215, 0, 20);
        String callsText = " C: " + AppContext.callCount;
        FontUtils.drawShadowText(g, callsText, 10, Colors.screenHeight - FontUtils.fontHeight * 5, 16777215, 0, 20);
        // Free memory is shown in whole kilobytes; the integer division drops the remainder.
        String memoryText = " M: " + Runtime.getRuntime().freeMemory() / 1024L + 'K';
        FontUtils.drawShadowText(g, memoryText, 10, Colors.screenHeight - (FontUtils.fontHeight << 2), 16777215, 0, 20);
      }
      else
      {
        AppContext.debugMessage = null;
      }
    }
    catch (Throwable e)
    {
      // Catching Throwable means even an Error while drawing debug text is only printed.
      e.printStackTrace();
    }
  }
  
  /**
   * Set once by onGameStarted, it is the gate checked by update and render.
   */
  private ActionHandler gameScene;
  /**
   * Wall-clock time of the last keep-alive packet, compared against now in update.
   */
  private long lastPingTime;
  /**
   * Shared across instances, filled by addLogLine and read by renderOverlay in debug mode.
   */
  private static Vector logLines = new Vector();
}
