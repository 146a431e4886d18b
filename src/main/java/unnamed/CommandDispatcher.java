/*
 * Connects a script virtual machine to the platform. Each native call arrives as a short id plus
 * an int array, and objects cross the boundary as integer handles: storeObject turns an object
 * into a handle and resolveObject turns a handle back into an object. callNative handles the
 * UI-frame ids itself, finding each frame through GameContext by the handle of its descriptor
 * array, passes one id range to the host Session, and sends everything else to dispatchExtended.
 * dispatchExtended covers input, strings, drawing, streams, collections, messages, networking,
 * sprites, sessions, timers and storage in a single switch, and returns any failure through
 * sneakyThrow. State that outlives one call sits in static fields: the variable table and random
 * source here, and statics such as InputState.pressedBits and the GameConfig task arrays
 * elsewhere. The instance also listens for LCDUI commands, records the label that was chosen, and
 * resumes a suspended script with the value 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The host given to the constructor is read back as this.host. Almost every frame and session case
 * casts it to Session, so a host of any other type fails with ClassCastException on the first such
 * call. The inherited EtfVm helpers (storeObject, resolveObject, callIndex, suspend, isSuspended,
 * resumeWithValue) are the only way values pass between this code and the script.
 */
public class CommandDispatcher extends EtfVm implements CommandListener
{
   /**
    * Label of the most recent LCDUI command. commandAction writes it and native 1798 returns it.
    * It is null until the first command arrives, and each new command overwrites it, so a script
    * must read it before another command comes in.
    */
   private String lastCommandLabel;
   /**
    * One generator for all instances, seeded from the clock once when the class loads. Native 16
    * draws from it, so values that different sessions draw interleave in one sequence.
    */
   private static final SeedRandom random = new SeedRandom(System.currentTimeMillis());
   /**
    * Script variable table. Because it is static, every dispatcher and therefore every session
    * shares it. Natives 53 to 57, 64 and 65, plus putVariable and getVariable, all use it.
    * Integers are boxed as Integer and strings are stored as they are. A Hashtable rejects a null
    * key or value with NullPointerException.
    */
   private static Hashtable variables = new Hashtable();

   /**
    * Passes the host to EtfVm and sets up nothing else, because both tables this class uses are
    * static.
    */
   public CommandDispatcher (Object host)
   {
      super(host);
   }

   /**
    * Ids from 8192 to 12287 operate on UI frames of the host Session. Ids from 16384 to 20479 go to
    * the host Session. Every other id, including 12288 and up, falls through to
    * dispatchExtended. In this range, frame lookups go by the handle in params[0]. Most cases do
    * nothing when the frame is missing, but the cases that dereference it without a check throw a
    * NullPointerException instead.
    */
   protected int callNative (short id, int[] params)
   {
      if (id >= 8192 && id < 12288)
      {
         switch (id)
         {
         // The show, hide and other simple frame cases follow one pattern. params[0] is the value
         // the creating case returned, findWidget maps it to the Widget2 of this Session, and a
         // null lookup turns the case into a no-op that returns 0.
         case 8192:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
               frame.setVisible(true);
            break;
         }
         case 8193:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
               frame.setVisible(false);
            break;
         }
         // The four values go to setBounds in the order params[1] to params[4], with no range or
         // sign check here.
         case 8194:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
               frame.setBounds(params[1], params[2], params[3], params[4]);
            break;
         }
         case 8195:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
               frame.invalidate();
            break;
         }
         case 8196:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
               frame.validate();
            break;
         }
         case 8197:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
               frame.requestFocus();
            break;
         }
         // Returns a handle to the parent's descriptor array, or 0 when the frame or its parent is
         // missing, so a script can treat 0 as having no parent.
         case 8198:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            Widget2 parent;
            if (frame != null && (parent = frame.getParent()) != null)
               return storeObject(parent.state);
            return 0;
         }
         // Writes into the static Widget2.scratchRect and returns 0, not a handle. Any reader of
         // scratchRect sees these values only until the next fill into it.
         case 8199:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
               frame.fillAbsoluteBounds(Widget2.scratchRect);
            break;
         }
         // Returns a handle to the root group's descriptor array, or 0 when the frame or its root
         // is missing.
         case 8200:
         {
            int result = 0;
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            Group group;
            if (frame != null && (group = frame.findRoot()) != null)
               result = storeObject(group.state);
            return result;
         }
         // Returns a handle to a two-element array {x, y}, or 0 when the frame is missing.
         case 8201:
         {
            int result = 0;
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
            {
               // Widget2.tmpOffset is a shared scratch object, so its values are copied into a new
               // array before anything else can overwrite them.
               frame.computeAbsolutePosition(Widget2.tmpOffset);
               int[] out = new int[2];
               out[0] = Widget2.tmpOffset.x;
               out[1] = Widget2.tmpOffset.y;
               result = storeObject(out);
            }
            return result;
         }
         case 8202:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            // Widget2.tmpRect is shared scratch space in the same way, and it is read right after
            // fillAbsoluteBounds writes to it.
            frame.fillAbsoluteBounds(Widget2.tmpRect);
            // Order in the result: left, top, width, height. A missing frame throws
            // NullPointerException before this point.
            int[] out = new int[4];
            out[0] = Widget2.tmpRect.left;
            out[1] = Widget2.tmpRect.top;
            out[2] = Widget2.tmpRect.width;
            out[3] = Widget2.tmpRect.height;
            return storeObject(out);
         }
         // The result is 1 when isShown() is false and 0 when it is true, so callers must read it
         // with that polarity. A missing frame throws NullPointerException.
         case 8203:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (!frame.isShown())
               return 1;
            return 0;
         }
         // Builds a plain frame from the descriptor array behind params[0] and attaches it to this
         // Session. The return value is the same handle params[0], which every later frame case
         // passes back as its own params[0] for the lookup.
         case 8204:
         {
            int handle = params[0];
            int[] descriptor = (int[]) resolveObject(params[0]);
            Widget2 frame = new Widget2((Session) host, descriptor);
            GameContext.getInstance().attachWidget((Session) host, frame);
            return handle;
         }
         case 8205:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
               GameContext.getInstance().detachWidget((Session) host, frame);
            break;
         }
         // Detaches the frame from this Session. A missing frame is ignored, so detaching twice is
         // harmless here.
         case 8206:
         {
            // Any nonzero params[1] activates the frame and 0 deactivates it.
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
               frame.setActive(params[1] != 0);
            break;
         }
         // Sets a static flag of Widget2, so it affects frames in every session, not only the
         // host's. Any nonzero value turns it on.
         case 8207:
            Widget2.legacyBounds = params[0] != 0;
            break;
         // Copies the frame for this Session, attaches the copy, and returns a handle to the
         // copy's descriptor, which the script then uses as the copy's frame handle. A missing
         // frame throws NullPointerException at copy.
         case 8208:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            Widget2 copy = frame.copy((Session) host);
            GameContext.getInstance().attachWidget((Session) host, copy);
            return storeObject(copy.state);
         }
         // Creates a container from the descriptor params[0] and the string params[1], attaches
         // it, and, like the other creating cases, returns params[0] unchanged.
         case 8209:
         {
            int handle = params[0];
            GroupElement container = new GroupElement((Session) host, (int[]) resolveObject(handle),
                  (String) resolveObject(params[1]));
            GameContext.getInstance().attachWidget((Session) host, container);
            return handle;
         }
         // Adds the frame named by params[1] to the container at position params[2]. If that
         // second lookup finds nothing, addElement receives null.
         case 8210:
         {
            int elementId = params[1];
            int index = params[2];
            // The cast assumes the handle names a GroupElement. Any other kind of frame throws a
            // ClassCastException before the null check is reached.
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
               container.addElement(GameContext.getInstance().findWidget((Session) host, elementId), index);
            break;
         }
         // Removes the frame named by params[1]. A failed second lookup passes null to
         // removeChild.
         case 8211:
         {
            int elementId = params[1];
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
               container.removeChild(GameContext.getInstance().findWidget((Session) host, elementId));
            break;
         }
         // Sets up a linear layout. params[1] is the orientation, params[2] the alignment and
         // params[3] the gap.
         case 8212:
         {
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
            {
               int orientation = params[1];
               int alignment = params[2];
               int gap = params[3];
               // The cast requires any existing layout to be a LinearLayout. A container that
               // already holds a GridLayout throws ClassCastException here.
               LinearLayout layoutData = (LinearLayout) container.getLayout();
               if (layoutData != null)
               {
                  layoutData.orientation = orientation;
                  layoutData.alignment = alignment;
                  layoutData.setSpacing(gap);
               }
               else
               {
                  // With no layout yet, orientation -1 on its own selects the no-argument
                  // LinearLayout and ignores alignment and gap. For example, (-1, 3, 8) gives the
                  // default layout, while (1, 3, 8) gives new LinearLayout(1, 3, 8).
                  if (orientation == -1)
                  {
                     layoutData = new LinearLayout();
                  }
                  else
                  {
                     layoutData = new LinearLayout(orientation, alignment, gap);
                  }
                  container.setLayout(layoutData);
               }
            }
            break;
         }
         // Sets the container padding from params[1] to params[4].
         case 8213:
         {
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
            {
               int x = params[1];
               int y = params[2];
               int w = params[3];
               int h = params[4];
               Rect margins;
               // A single -1 among the four values selects an empty Rect. For example, (4, -1, 4,
               // 4) yields new Rect() rather than a partial padding.
               if (x == -1 || y == -1 || w == -1 || h == -1)
               {
                  margins = new Rect();
               }
               else
               {
                  // The constructor receives the values in the order params[2], params[4],
                  // params[1], params[3]. For x=1, y=2, w=3, h=4 the call is new Rect(2, 4, 1, 3).
                  margins = new Rect(y, h, x, w);
               }
               container.setPadding(margins);
            }
            break;
         }
         // Sets up a grid layout. params[1] is the column count and params[2] the row count.
         case 8214:
         {
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
            {
               int columnCount = params[1];
               int rowCount = params[2];
               // As with case 8212, an existing layout must be a GridLayout or the cast throws
               // ClassCastException. An existing grid gets both counts written in directly, -1
               // included.
               GridLayout layoutData = (GridLayout) container.getLayout();
               if (layoutData != null)
               {
                  layoutData.columnCount = columnCount;
                  layoutData.rowCount = rowCount;
               }
               else
               {
                  // With no layout yet, -1 for either count gives the no-argument grid. For
                  // example, (3, -1) gives new GridLayout(), and (3, 2) gives new GridLayout(3, 2)
                  // with columns first.
                  if (rowCount == -1 || columnCount == -1)
                  {
                     layoutData = new GridLayout();
                  }
                  else
                  {
                     layoutData = new GridLayout(columnCount, rowCount);
                  }
                  container.setLayout(layoutData);
               }
            }
            break;
         }
         // Places frame params[1] inside container params[0]. params[2] to params[5] are origin
         // and size, and params[6] to params[9] are the left, top, right and bottom insets. The
         // case does nothing unless both lookups succeed.
         case 8215:
         {
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[1]);
            if (container != null && frame != null)
            {
               int originX = params[2];
               int originY = params[3];
               int width = params[4];
               int height = params[5];
               int insetLeft = params[6];
               int insetTop = params[7];
               int insetRight = params[8];
               int insetBottom = params[9];
               // This assumes the container already has a GridLayout. With no layout, layoutData
               // is null, and the put on cellSpans throws a NullPointerException.
               GridLayout layoutData = (GridLayout) container.getLayout();
               Bounds data;
               // A single -1 among the eight values selects the default Bounds, which still keeps
               // a link to the layout.
               if (originX == -1 || originY == -1 || width == -1
                     || height == -1 || insetLeft == -1 || insetTop == -1
                     || insetRight == -1 || insetBottom == -1)
               {
                  data = new Bounds(layoutData);
               }
               else
               {
                  // Each cast to short keeps only the low 16 bits, so 40000 arrives as -25536 and
                  // 65536 arrives as 0.
                  data = new Bounds(layoutData, (short) originX, (short) originY,
                        (short) width, (short) height, (short) insetLeft,
                        (short) insetTop, (short) insetRight, (short) insetBottom);
               }
               // The placement is keyed by the frame object in the layout's cellSpans.
               layoutData.cellSpans.put(frame, data);
            }
            break;
         }
         // Resizes the container to its own preferred size. getPreferredSize must not return null,
         // or the width read throws.
         case 8216:
         {
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
            {
               Dimensions size = container.getPreferredSize();
               container.setSize(size.width, size.height);
            }
            break;
         }
         // Sets the content size to params[1] by params[2], separately from the container's own
         // size.
         case 8217:
         {
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
               container.setContentSize(params[1], params[2]);
            break;
         }
         // Any nonzero params[1] makes the container scrollable.
         case 8218:
         {
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
               container.setScrollable(params[1] != 0);
            break;
         }
         // Returns a handle to whatever getElements returns, or 0 when the container is missing.
         case 8219:
         {
            int result = 0;
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
               result = storeObject(container.getElements());
            return result;
         }
         // Builds a new array holding each child's descriptor array, in child order. A later add
         // or remove on the container does not change the length or order of an array already
         // returned.
         case 8220:
         {
            int result = 0;
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
            {
               int count = container.childCount();
               Object[] descriptors = new Object[count];
               for (int i = 0; i < count; i++)
                  descriptors[i] = container.getChild(i).state;
               result = storeObject(descriptors);
            }
            return result;
         }
         case 8221:
         {
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
               container.validate();
            break;
         }
         // Sets the layout gaps. params[1] is the horizontal gap and params[2] the vertical gap.
         case 8222:
         {
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (container != null)
            {
               int horizontal = params[1];
               int vertical = params[2];
               Layout layoutData;
               // Without a layout, both gaps are dropped without error. The vertical value is
               // narrowed to short, so 70000 is stored as 4464.
               if ((layoutData = container.getLayout()) != null)
               {
                  layoutData.setHgap(horizontal);
                  // The horizontal gap goes through a setter, while the vertical gap is stored
                  // directly as a short.
                  layoutData.vgap = (short) vertical;
               }
            }
            break;
         }
         // Scrolls the container to the frame params[1], passing params[2] through unchanged.
         case 8223:
         {
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[1]);
            if (container != null && frame != null)
               container.scrollTo(frame, params[2]);
            break;
         }
         // Returns 1 when the container is a proper ancestor of the frame and 0 otherwise,
         // including when either lookup fails. The walk starts at the frame's parent, so a frame
         // tested against itself gives 0.
         case 8226:
         {
            int result = 0;
            GroupElement container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0]);
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[1]);
            if (container != null)
            {
               boolean found = false;
               if (frame != null)
               {
                  // walk up the parents of the frame looking for the container
                  for (GroupElement parent = frame.getParent(); parent != null; parent = parent.getParent())
                  {
                     // Ancestors are matched by the value at index 1 of their descriptor arrays,
                     // not by object identity. Two frames whose descriptors share that value count
                     // as the same container here.
                     if (parent.state[1] == container.state[1])
                     {
                        found = true;
                        break;
                     }
                  }
               }
               result = found ? 1 : 0;
            }
            return result;
         }
         // Returns a handle to the descriptor of the child at index params[1], or 0 when the
         // container is missing or getChild gives null.
         case 8227:
         {
            int result = 0;
            GroupElement container;
            Widget2 element;
            if ((container = (GroupElement) GameContext.getInstance().findWidget((Session) host, params[0])) != null
                  && (element = container.getChild(params[1])) != null)
               result = storeObject(element.state);
            return result;
         }
         // onChange receives true and a flag that is set only for exactly 1. A value of 2 counts
         // as false here, unlike the nonzero tests in other cases. A missing frame throws
         // NullPointerException.
         case 8228:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            frame.onChange(true, params[1] == 1);
            break;
         }
         case 8229:
            GameContext.getInstance().findWidget((Session) host, params[0]);
            break;
         // Creates a Dialog from the descriptor params[0], title params[1] and text params[2],
         // attaches it, and returns params[0].
         case 8241:
         {
            int handle = params[0];
            int[] descriptor = (int[]) resolveObject(handle);
            String title = (String) resolveObject(params[1]);
            String text = (String) resolveObject(params[2]);
            Dialog dialog = new Dialog((Session) host, descriptor, title, text);
            GameContext.getInstance().attachWidget((Session) host, dialog);
            return handle;
         }
         // Replaces the dialog text with the string behind params[1]. The cast requires the frame
         // to be a Dialog.
         case 8242:
         {
            Dialog dialog = (Dialog) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (dialog != null)
               dialog.setText((String) resolveObject(params[1]));
            break;
         }
         // Returns a handle to the dialog's current text. A missing dialog throws
         // NullPointerException.
         case 8243:
         {
            Dialog dialog = (Dialog) GameContext.getInstance().findWidget((Session) host, params[0]);
            return storeObject(dialog.getText());
         }
         case 8244:
         {
            Dialog dialog = (Dialog) GameContext.getInstance().findWidget((Session) host, params[0]);
            dialog.refresh();
            break;
         }
         // Builds the same Dialog as 8241, but sets kind 4 before attaching and turns selectable
         // on after attaching.
         case 8257:
         {
            int handle = params[0];
            int[] descriptor = (int[]) resolveObject(handle);
            String title = (String) resolveObject(params[1]);
            String text = (String) resolveObject(params[2]);
            Dialog dialog = new Dialog((Session) host, descriptor, title, text);
            dialog.setKind(4);
            GameContext.getInstance().attachWidget((Session) host, dialog);
            dialog.setSelectable(true);
            return handle;
         }
         // Creates a CheckBox from descriptor, title and text, attaches it, and returns params[0].
         case 8273:
         {
            int handle = params[0];
            int[] descriptor = (int[]) resolveObject(handle);
            String title = (String) resolveObject(params[1]);
            String text = (String) resolveObject(params[2]);
            CheckBox checkBox = new CheckBox((Session) host, descriptor, title, text);
            GameContext.getInstance().attachWidget((Session) host, checkBox);
            return handle;
         }
         // Creates a DrawList whose items come from the Object array behind params[2], and returns
         // params[0].
         case 8289:
         {
            int handle = params[0];
            int[] descriptor = (int[]) resolveObject(handle);
            String title = (String) resolveObject(params[1]);
            Object[] items = (Object[]) resolveObject(params[2]);
            DrawList drawList = new DrawList((Session) host, descriptor, title, items);
            GameContext.getInstance().attachWidget((Session) host, drawList);
            return handle;
         }
         // Replaces the list items. A missing list, or a frame of another type, throws instead of
         // being ignored.
         case 8290:
         {
            int handle = params[0];
            Object[] items = (Object[]) resolveObject(params[1]);
            DrawList drawList = (DrawList) GameContext.getInstance().findWidget((Session) host, handle);
            drawList.setItems(items);
            break;
         }
         // Creates an ImageSlotWidget from a descriptor and a title, and returns params[0].
         case 8321:
         {
            Session level = (Session) host;
            int handle = params[0];
            int[] descriptor = (int[]) resolveObject(params[0]);
            String title = (String) resolveObject(params[1]);
            ImageSlotWidget widget = new ImageSlotWidget(level, descriptor, title);
            GameContext.getInstance().attachWidget((Session) host, widget);
            return handle;
         }
         // Creates a LabelWidget from descriptor, text and the AnimatedSprite behind params[2],
         // and returns params[0].
         case 8337:
         {
            int handle = params[0];
            int[] descriptor = (int[]) resolveObject(handle);
            String text = (String) resolveObject(params[1]);
            AnimatedSprite image = (AnimatedSprite) resolveObject(params[2]);
            Session level = (Session) host;
            LabelWidget label = new LabelWidget(level, descriptor, text, image);
            GameContext.getInstance().attachWidget((Session) host, label);
            return handle;
         }
         // Replaces the label caption and recomputes the width flag. A missing label or a frame of
         // another type is ignored here only when the lookup gives null.
         case 8338:
         {
            LabelWidget label = (LabelWidget) GameContext.getInstance().findWidget((Session) host, params[0]);
            if (label != null)
            {
               String text = (String) resolveObject(params[1]);
               label.caption = text;
               if (text != null)
               {
                  // Flag 5 gets state[51] times the character count plus left and right padding
                  // and border. For example, with state[51]=6, text "abcd", padding 2 and 2 and
                  // border 1 and 1, the value is 24 + 6 = 30.
                  label.setFlag(5, label.state[51] * text.length() + label.getPaddingLeft()
                        + label.getPaddingRight() + label.getBorderLeft() + label.getBorderRight());
               }
               // The cached size is refreshed even when the text is null. In that case the caption
               // becomes null and flag 5 keeps its previous value.
               label.setCachedSize(label.getWidth(), label.getHeight());
            }
            break;
         }
         // Creates a TextItem, attaches it directly to the host level, and returns params[0].
         case 8353:
         {
            Session level = (Session) host;
            int handle = params[0];
            int[] descriptor = (int[]) resolveObject(handle);
            String text = (String) resolveObject(params[1]);
            TextItem item = new TextItem(level, descriptor, text);
            GameContext.getInstance().attachWidget(level, item);
            return handle;
         }
         // This case and the next two have no null check, so a missing TextItem throws
         // NullPointerException, and a frame of another type throws ClassCastException.
         case 8354:
         {
            TextItem item = (TextItem) GameContext.getInstance().findWidget((Session) host, params[0]);
            item.setText((String) resolveObject(params[1]));
            break;
         }
         case 8355:
         {
            TextItem item = (TextItem) GameContext.getInstance().findWidget((Session) host, params[0]);
            item.refresh();
            break;
         }
         case 8356:
         {
            TextItem item = (TextItem) GameContext.getInstance().findWidget((Session) host, params[0]);
            return storeObject(item.getText());
         }
         // Calls resetDirty(true) when the frame exists.
         case 8357:
         {
            Widget2 frame = GameContext.getInstance().findWidget((Session) host, params[0]);
            if (frame != null)
               frame.resetDirty(true);
            break;
         }
         // Creates a TextBox from a descriptor and initial text, and returns params[0].
         case 8369:
         {
            int handle = params[0];
            Session level = (Session) host;
            int[] descriptor = (int[]) resolveObject(handle);
            String text = (String) resolveObject(params[1]);
            TextBox textBox = new TextBox(level, descriptor, text);
            GameContext.getInstance().attachWidget(level, textBox);
            return handle;
         }
         // The TextBox cases from here to 8377 look the box up with no null check, so a missing
         // handle throws NullPointerException.
         case 8370:
         {
            TextBox textBox = (TextBox) GameContext.getInstance().findWidget((Session) host, params[0]);
            String text = textBox.getText();
            return storeObject(text);
         }
         case 8371:
         {
            TextBox textBox = (TextBox) GameContext.getInstance().findWidget((Session) host, params[0]);
            textBox.setText((String) resolveObject(params[1]));
            break;
         }
         case 8372:
         {
            TextBox textBox = (TextBox) GameContext.getInstance().findWidget((Session) host, params[0]);
            textBox.invalidate();
            break;
         }
         case 8373:
         {
            TextBox textBox = (TextBox) GameContext.getInstance().findWidget((Session) host, params[0]);
            textBox.refresh();
            break;
         }
         case 8374:
         {
            TextBox textBox = (TextBox) GameContext.getInstance().findWidget((Session) host, params[0]);
            textBox.setBounds(params[1], params[2], params[3], params[4]);
            break;
         }
         // Passes params[1] through to setConstraints.
         case 8377:
         {
            TextBox textBox = (TextBox) GameContext.getInstance().findWidget((Session) host, params[0]);
            textBox.setConstraints(params[1]);
            break;
         }
         // Creates a ProgressBar from a descriptor, text, two sprites (params[2] and params[3])
         // and the six ints params[4] to params[9] in order, and returns params[0].
         case 8465:
         {
            Session level = (Session) host;
            int handle = params[0];
            int[] descriptor = (int[]) resolveObject(params[0]);
            String text = (String) resolveObject(params[1]);
            AnimatedSprite background = (AnimatedSprite) resolveObject(params[2]);
            AnimatedSprite foreground = (AnimatedSprite) resolveObject(params[3]);
            ProgressBar bar = new ProgressBar(level, descriptor, text, background, foreground,
                  params[4], params[5], params[6], params[7], params[8], params[9]);
            GameContext.getInstance().attachWidget(level, bar);
            return handle;
         }
         // Creates a CircleLabel from a descriptor, title and text, and returns params[0].
         case 8481:
         {
            Session level = (Session) host;
            int handle = params[0];
            int[] descriptor = (int[]) resolveObject(handle);
            String title = (String) resolveObject(params[1]);
            String text = (String) resolveObject(params[2]);
            CircleLabel label = new CircleLabel(level, descriptor, title, text);
            GameContext.getInstance().attachWidget(level, label);
            return handle;
         }
         // Unlike the other creating cases, this also appends the Group to the host Session's
         // items. Case 8499 later removes it from that list but does not detach it from
         // GameContext.
         case 8497:
         {
            int handle = params[0];
            Session level = (Session) host;
            Group group = new Group(level, (int[]) resolveObject(params[0]), (String) resolveObject(params[1]));
            GameContext.getInstance().attachWidget(level, group);
            level.items.addElement(group);
            return handle;
         }
         // Returns a handle to the descriptor of the frame that getFrame reports, or 0 when there
         // is none. A missing group throws NullPointerException.
         case 8498:
         {
            Group group = (Group) GameContext.getInstance().findWidget((Session) host, params[0]);
            Widget2 focused;
            if ((focused = group.getFrame()) != null)
               return storeObject(focused.state);
            return 0;
         }
         // Removes the group from the host's items only. The frame stays attached and can still be
         // found by handle.
         case 8499:
         {
            Group group = (Group) GameContext.getInstance().findWidget((Session) host, params[0]);
            ((Session) host).items.removeElement(group);
            break;
         }
         // Calls reset on the group. A missing group throws NullPointerException.
         case 8500:
         {
            Group group = (Group) GameContext.getInstance().findWidget((Session) host, params[0]);
            group.reset();
            break;
         }
         case 8578:
         {
            Session level = (Session) host;
            return storeObject(null);
         }
         // Takes one event from the host level and returns a handle to an int array describing it.
         // The handle is of null when the queue is empty or the event kind matches none of the
         // branches below.
         case 8582:
         {
            Session level = (Session) host;
            int[] result = null;
            Slot event;
            // values[0] holds the full kind word and values[1] a handle to the target's
            // descriptor. The remaining entries depend on the branch.
            if ((event = level.pollEvent()) != null)
            {
               int[] values = null;
               int type = event.getKind();
               Widget2 target = event.getWidget();
               // The bits are tested in the order 8, 0x80, 0x80000, 0x800, and the first match
               // wins. A kind of 0x88 is therefore read as a PointerEvent and never reaches the
               // 0x80 branch.
               if ((event.getKind() & 8) != 0)
               {
                  PointerEvent keyEvent = (PointerEvent) event;
                  int keyCode = keyEvent.getKeyIndex();
                  int repeat = keyEvent.getHeight();
                  values = new int[4];
                  values[0] = type;
                  values[1] = storeObject(target.state);
                  values[2] = keyCode;
                  values[3] = repeat;
               }
               else if ((event.getKind() & 0x80) != 0)
               {
                  Profiler position = ((FramedWidget) event).position;
                  values = new int[4];
                  values[0] = type;
                  values[1] = storeObject(target.state);
                  values[2] = position.x;
                  values[3] = position.y;
               }
               else if ((event.getKind() & 0x80000) != 0)
               {
                  Marker commandEvent = (Marker) event;
                  values = new int[3];
                  values[0] = type;
                  values[1] = storeObject(target.state);
                  values[2] = storeObject(null);
               }
               else if ((event.getKind() & 0x800) != 0)
               {
                  values = new int[2];
                  values[0] = type;
                  values[1] = storeObject(target.state);
               }
               // An unmatched kind leaves values null, so the script gets the same null handle as
               // for an empty queue.
               result = values;
            }
            return storeObject(result);
         }
         // Returns a handle to {x, y} of the current pointer position from GameContext.
         case 8583:
         {
            Profiler pointer = GameContext.getInstance().getPointerPosition();
            int[] out = new int[2];
            out[0] = pointer.x;
            out[1] = pointer.y;
            return storeObject(out);
         }
         // Returns element 0 of the descriptor array, or -1 when the handle resolves to null.
         case 8585:
         {
            int[] descriptor;
            if ((descriptor = (int[]) resolveObject(params[0])) != null)
               return descriptor[0];
            return -1;
         }
         // Hit-tests group params[0] at (params[1], params[2]). It returns a handle to the hit
         // frame's descriptor, and -1 rather than 0 when the group is missing or nothing is hit.
         case 8617:
         {
            Group group = (Group) GameContext.getInstance().findWidget((Session) host, params[0]);
            int x = params[1];
            int y = params[2];
            if (null != group)
            {
               Widget2 hit = group.findAt(x, y);
               if (null != hit)
                  return storeObject(hit.state);
            }
            return -1;
         }
         default:
            break;
         }
         // Ids in this range that match no case, and every case that breaks instead of returning,
         // give 0.
         return 0;
      }
      // this range is handled by the host itself
      if (id >= 16384 && id < 20480)
      {
         return ((Session) this.host).handleNative(id, params);
      }
      // What remains are ids below 8192 (negative ones included, since id is a short), 12288 to
      // 16383, and 20480 and up.
      return dispatchExtended(id, params);
   }

   /**
    * Runs one switch over every leftover id. Each case reads params by position and turns handles
    * back into objects with resolveObject. A case that returns gives the script its value
    * directly; a case that breaks, or an unknown id, gives 0. Any throw, checked or not, leaves
    * through the catch at the end unchanged.
    */
   private int dispatchExtended (short id, int[] params)
   {
      try
      {
         switch (id)
         {
         case 0:
            return 2;
         // Both values are narrowed to byte, so a key of 300 arrives as 44. Any nonzero second
         // value sets the flag passed to consumePress.
         case 1:
         {
            byte vkey = (byte) params[0];
            byte pull = (byte) params[1];
            if (InputState.consumePress(vkey, pull != 0))
               return 1;
            return 0;
         }
         // Returns 1 when InputState.hasPressed() is false and 0 when it is true.
         case 2:
            if (!InputState.hasPressed())
               return 1;
            return 0;
         // Marks key params[0] in pressedBits and may post script events for it.
         case 3:
         {
            int key = params[0];
            // Each key owns two adjacent bits of the long pressedBits, starting at bit 2*key. For
            // key 5 the shift is 10: the first step sets bits 10 and 11 (mask 0xC00) and the
            // second clears bit 11 (mask 0x800), leaving only bit 10 set. Negative keys skip both
            // steps but can still post events.
            if (key >= 0)
               InputState.pressedBits |= 3L << (key << 1);
            if (key >= 0)
               InputState.pressedBits &= ~(2L << (key << 1));
            // Events go to the script queue only when key events are not suppressed (native 12)
            // and CommandRunner.isIdle(true) returns false. This case posts code 9 and then code
            // 10, the two codes that cases 4 and 5 post one at a time.
            if (!AppContext.suppressKeyEvents)
            {
               EventQueue queue = GameContext.getInstance().getScriptEvents();
               if (!CommandRunner.isIdle(true))
               {
                  queue.post(9, key, -1);
                  queue.post(10, key, -1);
               }
            }
            break;
         }
         // Sets both bits of the key, for example mask 0xC00 for key 5, and leaves both set.
         case 4:
         {
            int key = params[0];
            if (key >= 0)
               InputState.pressedBits |= 3L << (key << 1);
            if (!AppContext.suppressKeyEvents)
            {
               EventQueue queue = GameContext.getInstance().getScriptEvents();
               if (!CommandRunner.isIdle(true))
                  queue.post(9, key, -1);
            }
            break;
         }
         // Clears only the higher bit, for example mask 0x800 for key 5. Case 4 followed by case 5
         // therefore leaves the key with the same bits that case 3 leaves.
         case 5:
         {
            int key = params[0];
            if (key >= 0)
               InputState.pressedBits &= ~(2L << (key << 1));
            if (!AppContext.suppressKeyEvents)
            {
               EventQueue queue = GameContext.getInstance().getScriptEvents();
               if (!CommandRunner.isIdle(true))
                  queue.post(10, key, -1);
            }
            break;
         }
         // Clears every key state at once, with no events posted.
         case 6:
            InputState.clearAll();
            break;
         // Tests the keys in array order and returns the first one for which consumePress returns
         // true, without checking the keys after it. The result is -1 when none matches. Only
         // exactly 1 sets the flag.
         case 7:
         {
            int[] keys = (int[]) resolveObject(params[0]);
            boolean pull = params[1] == 1;
            for (int i = 0; i < keys.length; i++)
            {
               if (InputState.consumePress(keys[i], pull))
                  return keys[i];
            }
            return -1;
         }
         // Handle bookkeeping from the VM base class. Case 9 resolves params[0] and returns
         // whatever handle storeObject gives for that object.
         case 8:
            return keepObject(params[0]);
         case 9:
            return storeObject(resolveObject(params[0]));
         // Loads by name with mode 1 and returns the loader's result. Native 13076 uses mode 0 and
         // discards the result.
         case 10:
            return CommandRunner.load((String) resolveObject(params[0]), (byte) 1);
         // Only exactly 1 suppresses key events. While suppressed, cases 3 to 5 still update
         // pressedBits but post nothing.
         case 12:
            AppContext.suppressKeyEvents = params[0] == 1;
            break;
         // Stores the option string as both key and value in the shared config cache.
         case 13:
         {
            String option = (String) resolveObject(params[0]);
            GameConfig.cacheTable.put(option, option);
            break;
         }
         // Only exactly 1 shows the host. Native 13068 treats any nonzero value as visible
         // instead.
         case 14:
            ((Session) this.host).setVisible(params[0] == 1);
            break;
         // Folds the random int into a value below 10000. For example, 123456 gives 3456.
         case 16:
            return Math.abs(random.nextInt()) % 10000;
         case 17:
            return Device.getFreeMemory();
         // Integer-divides the time value by 1000 and truncates it to int. For example, 123456789
         // gives 123456.
         case 18:
            return (int) (AppContext.getTime() / 1000L);
         case 19:
            return AppContext.tickCount;
         case 20:
            return Device.getTotalMemory();
         // Cases 21 and 22 are exact opposites: 21 returns 1 for a null object, and 22 returns 1
         // for a non-null one.
         case 21:
            if (resolveObject(params[0]) == null)
               return 1;
            return 0;
         case 22:
            if (resolveObject(params[0]) == null)
               return 0;
            return 1;
         // Bitwise complement, so 5 gives -6 and 0 gives -1.
         case 23:
            return ~params[0];
         // For example, "u1F" parses as hexadecimal 31 and "42" parses as decimal 42. Any other
         // text, or a bare "u", throws NumberFormatException, which leaves through sneakyThrow.
         case 24:
         {
            String text;
            // a leading "u" marks a hexadecimal value
            if ((text = getStringArg(params[0])).startsWith("u"))
               return Integer.parseInt(text.substring(1), 16);
            return Integer.parseInt(text);
         }
         // Returns a handle to the decimal text of the int, so -7 gives "-7".
         case 25:
            return storeObject(String.valueOf(params[0]));
         case 26:
            return pinObject(params[0], true);
         // Combines a low and a high 32-bit half into one Long. The mask keeps a negative low half
         // from filling the high bits: (-1, 0) gives 4294967295, where an unmasked -1 would give
         // -1.
         case 32:
            return storeObject(new Long(((long) params[0] & 0xFFFFFFFFL) | ((long) params[1] << 32)));
         // Reverses case 32: the value 0x100000005 yields {5, 1}, with the low half first. A
         // handle that is not a Long throws ClassCastException.
         case 33:
         {
            long value = ((Long) resolveObject(params[0])).longValue();
            return storeObject(new int[]{(int) value, (int) (value >> 32)});
         }
         // Boxes the int as an Integer object, for example so that it can be stored in a
         // Dictionary or Vector.
         case 34:
            return storeObject(new Integer(params[0]));
         case 35:
            return Integer.parseInt(resolveObject(params[0]).toString());
         // Returns the length of any primitive or object array, 0 for null, and 1 for any other
         // single object. The null test can come last because instanceof is false for null.
         case 36:
         {
            Object value;
            if ((value = resolveObject(params[0])) instanceof boolean[])
               return ((boolean[]) value).length;
            if (value instanceof byte[])
               return ((byte[]) value).length;
            if (value instanceof short[])
               return ((short[]) value).length;
            if (value instanceof int[])
               return ((int[]) value).length;
            if (value instanceof Object[])
               return ((Object[]) value).length;
            if (value == null)
               return 0;
            return 1;
         }
         // Gives lowercase hex with no prefix and treats the int as unsigned, so -1 gives
         // "ffffffff" and 255 gives "ff".
         case 37:
            return storeObject(Integer.toHexString(params[0]));
         // The cast checks that the object is an int array before it is stored again.
         case 38:
            return storeObject((int[]) resolveObject(params[0]));
         // Case 39 prints the raw int. Case 40 logs the object's text and throws
         // NullPointerException for a null handle.
         case 39:
            System.out.println(params[0]);
            break;
         case 40:
            Logger.log(resolveObject(params[0]).toString());
            break;
         // Cases 41, 48 and 49 allocate arrays of the given length, filled with nulls or zeros. A
         // negative length throws NegativeArraySizeException.
         case 41:
            return storeObject(new String[params[0]]);
         case 48:
            return storeObject(new int[params[0]]);
         case 49:
            return storeObject(new AnimatedSprite[params[0]]);
         // Parameters are source, source index, destination, destination index and count. A zero
         // or negative count skips the copy, and type or bounds errors from arraycopy leave
         // through sneakyThrow.
         case 50:
            if (params[4] > 0)
            {
               System.arraycopy((int[]) resolveObject(params[0]), params[1], resolveObject(params[2]), params[3],
                     params[4]);
            }
            break;
         // Returns a handle to the system property for the given key, or to null when it is not
         // set.
         case 51:
            return storeObject(System.getProperty((String) resolveObject(params[0])));
         case 52:
            return storeObject(GameMidlet.instance.getAppProperty((String) resolveObject(params[0])));
         // Removes the variable. An absent key is a no-op, and a null key throws
         // NullPointerException.
         case 53:
         {
            String key = (String) resolveObject(params[0]);
            variables.remove(key);
            break;
         }
         // Stores the int boxed as an Integer, replacing whatever the key held before, including a
         // string.
         case 54:
         {
            String key = (String) resolveObject(params[0]);
            int value = params[1];
            variables.put(key, new Integer(value));
            break;
         }
         // Reads an absent key as 0. A key that case 56 or 64 stored as a non-Integer fails the
         // cast with ClassCastException.
         case 55:
         {
            String key = (String) resolveObject(params[0]);
            int value = 0;
            if (variables.containsKey(key))
               value = ((Integer) variables.get(key)).intValue();
            return value;
         }
         // Stores a string variable. A null value or key throws NullPointerException in the
         // Hashtable.
         case 56:
            putVariable((String) resolveObject(params[0]), (String) resolveObject(params[1]));
            break;
         // Reads an absent key as an empty string. A key holding an Integer from case 54 fails the
         // String cast.
         case 57:
         {
            String key = (String) resolveObject(params[0]);
            String value = "";
            if (variables.containsKey(key))
               value = (String) variables.get(key);
            return storeObject(value);
         }
         // Stores any object. Case 65 is its reader and returns a handle of null for absent keys.
         case 64:
            putVariable((String) resolveObject(params[0]), resolveObject(params[1]));
            break;
         case 65:
         {
            String key = (String) resolveObject(params[0]);
            return storeObject(variables.get(key));
         }
         // Clears the midlet's running flag. The code in this file does nothing else to stop.
         case 66:
            GameMidlet.running = false;
            break;
         case 67:
            GameMidlet.instance.platformRequest((String) resolveObject(params[0]));
            break;
         // Starts a mode 2 connection thread whose single string joins the two arguments with a
         // newline, so "a" and "b" become "a\nb". No handle is returned, so the script cannot poll
         // this connection.
         case 68:
            new Thread(new Connection((String) resolveObject(params[0]) + "\n" + (String) resolveObject(params[1]),
                  2, this, false)).start();
            break;
         // Starts a mode 1 connection thread for one string, again with no handle returned.
         case 69:
            new Thread(new Connection((String) resolveObject(params[0]), 1, this, false)).start();
            break;
         case 70:
            Connection.disconnect();
            break;
         // Unlike 68 and 69, this returns a handle to the Connection, so the script can poll
         // status (81) and response (73) or drop the callback (72). A flag of exactly 1 prefixes
         // the address with "p". Headers and body are set before start(), so the new thread sees
         // them.
         case 71:
         {
            String address = (String) resolveObject(params[0]);
            if (params[1] == 1)
               address = "p" + address;
            Connection connection = new Connection(address, 0, this, false);
            connection.headers = (Dictionary) resolveObject(params[2]);
            connection.body = (byte[]) resolveObject(params[3]);
            new Thread(connection).start();
            return storeObject(connection);
         }
         case 72:
            ((Connection) resolveObject(params[0])).callback = null;
            break;
         case 73:
            return storeObject(((Connection) resolveObject(params[0])).response);
         // Same as case 71, except that the Connection is built with a final argument of true
         // instead of false.
         case 80:
         {
            String address = (String) resolveObject(params[0]);
            if (params[1] == 1)
               address = "p" + address;
            Connection connection = new Connection(address, 0, this, true);
            connection.headers = (Dictionary) resolveObject(params[2]);
            connection.body = (byte[]) resolveObject(params[3]);
            new Thread(connection).start();
            return storeObject(connection);
         }
         case 81:
            return ((Connection) resolveObject(params[0])).status;
         // Countdown cases 82 to 87 work on ids: create returns a new id, and the others take that
         // id in params[0], except clearAll.
         case 82:
            return Countdown.create(params[0]);
         case 83:
            Countdown.cancel(params[0]);
            break;
         case 84:
            return Countdown.remainingSeconds(params[0]);
         case 85:
            return Countdown.remainingMillis(params[0]);
         case 86:
            Countdown.restart(params[0]);
            break;
         case 87:
            Countdown.clearAll();
            break;
         // Returns a handle to the Base64 text of the byte array behind params[0].
         case 88:
            return storeObject(Base64Codec.encode((byte[]) resolveObject(params[0])));
         // The square root result is truncated toward zero when cast to int.
         case 89:
            return (int) ByteReader.sqrt(params[0]);
         case 96:
            return Math.abs(params[0]);
         case 97:
            return storeObject(GameMidlet.instance.getNetwork());
         // A stored Command2 is sealed and rewound before its handle is returned, so the script
         // reads it from the start. Other values pass through unchanged, null included.
         case 101:
         {
            Network network = GameMidlet.instance.getNetwork();
            Object value;
            if ((value = network.storage.get((String) resolveObject(params[0]))) instanceof Command2)
            {
               Command2 message = (Command2) value;
               message.seal();
               message.rewind();
            }
            return storeObject(value);
         }
         // Cases 104 and 105 set and read the int array of layer weights on a PaletteSource.
         case 104:
            ((PaletteSource) resolveObject(params[0])).setLayerWeights((int[]) resolveObject(params[1]));
            break;
         case 105:
            return storeObject(((PaletteSource) resolveObject(params[0])).getLayerWeights());
         // Sets heap slots reservedSlots-1 down to 0 to null, dropping the references they held,
         // and then requests a garbage collection.
         case 112:
            for (int i = reservedSlots - 1; i >= 0; i--)
            {
               heap[i] = null;
            }
            System.gc();
            break;
         // Cases 113 to 115 return plain int fields of the network object, and case 116 returns a
         // handle to its current entry.
         case 113:
            return GameMidlet.instance.getNetwork().state;
         case 114:
            return GameMidlet.instance.getNetwork().sent;
         case 115:
            return GameMidlet.instance.getNetwork().received;
         case 116:
            return storeObject(GameMidlet.instance.getNetwork().getCurrent());
         case 120:
            ResourceManager.reset();
            break;
         // Shows an info alert with title params[0], text params[1] and timeout params[2]. With
         // this object as listener, its single OK command reaches commandAction, which records the
         // label, switches back to the main screen and resumes a suspended script.
         case 121:
         {
            Alert alert = new Alert((String) resolveObject(params[0]), (String) resolveObject(params[1]), null,
                  AlertType.INFO);
            alert.setTimeout(params[2]);
            alert.setCommandListener(this);
            alert.addCommand(new Command("确认", Command.OK, 0));
            GameMidlet.display.setCurrent(alert);
            break;
         }
         case 122:
            ResourceManager.release((String) resolveObject(params[0]));
            break;
         // Display width and height are read from static fields, not queried from a canvas.
         case 256:
            return Colors.displayWidth;
         case 257:
            return Colors.displayHeight;
         // Returns a handle to the shared Graphics held by FontUtils, which the drawing cases
         // below can take as params[0].
         case 258:
            return storeObject(FontUtils.sharedGraphics);
         case 259:
            getGraphics(params[0]).setColor(params[1]);
            break;
         // Any nonzero params[1] selects dotted strokes and 0 selects solid ones.
         case 260:
         {
            boolean dotted = params[1] != 0;
            ((Graphics) resolveObject(params[0])).setStrokeStyle(dotted ? Graphics.DOTTED : Graphics.SOLID);
            break;
         }
         case 261:
            getGraphics(params[0]).setClip(params[1], params[2], params[3], params[4]);
            break;
         // Returns a handle to {x, y, width, height} of the current clip, or 0 when the Graphics
         // handle resolves to null.
         case 262:
         {
            Graphics graphics;
            if ((graphics = (Graphics) resolveObject(params[0])) != null)
            {
               int[] out = new int[4];
               out[0] = graphics.getClipX();
               out[1] = graphics.getClipY();
               out[2] = graphics.getClipWidth();
               out[3] = graphics.getClipHeight();
               return storeObject(out);
            }
            return 0;
         }
         // Creates a blank mutable image of params[0] by params[1] pixels. Case 264 can then hand
         // out its Graphics for off-screen drawing.
         case 263:
            return storeObject(Image.createImage(params[0], params[1]));
         // LCDUI allows getGraphics only on mutable images, so an image that was not made by case
         // 263 or another mutable source throws IllegalStateException.
         case 264:
            return storeObject(((Image) resolveObject(params[0])).getGraphics());
         case 265:
            return FontUtils.lineHeight;
         // Cases 265 and 272 return two separate static heights from FontUtils.
         case 272:
            return FontUtils.fontHeight;
         // Measures the text in the shared font, and returns 0 for a null string.
         case 273:
         {
            String text;
            if ((text = (String) resolveObject(params[0])) != null)
               return FontUtils.font.stringWidth(text);
            return 0;
         }
         // Draws the image at (params[2], params[3]) with anchor params[4].
         case 274:
         {
            Object image = resolveObject(params[1]);
            ((Graphics) resolveObject(params[0])).drawImage((Image) image, params[2], params[3], params[4]);
            break;
         }
         // Draws text with anchor params[4]. A null string throws NullPointerException in
         // drawString.
         case 275:
         {
            Graphics graphics = getGraphics(params[0]);
            String text = getStringArg(params[1]);
            graphics.drawString(text, params[2], params[3], params[4]);
            break;
         }
         case 276:
            // Passes the seven values straight through to the shadow-text helper.
            FontUtils.drawShadowText((Graphics) resolveObject(params[0]), (String) resolveObject(params[1]), params[2],
                  params[3], params[4], params[5], params[6]);
            break;
         // Passes an ARGB colour and a rectangle to the fill helper in the order given.
         case 277:
            FontUtils.fillArgbRect((Graphics) resolveObject(params[0]), params[1], params[2], params[3], params[4],
                  params[5]);
            break;
         case 278:
            ((Graphics) resolveObject(params[0])).drawLine(params[1], params[2], params[3], params[4]);
            break;
         case 279:
            ((Graphics) resolveObject(params[0])).fillRoundRect(params[1], params[2], params[3], params[4],
                  params[5], params[6]);
            break;
         case 280:
            getGraphics(params[0]).drawRoundRect(params[1], params[2], params[3], params[4], params[5], params[6]);
            break;
         case 281:
            ((Graphics) resolveObject(params[0])).fillTriangle(params[1], params[2], params[3], params[4],
                  params[5], params[6]);
            break;
         case 288:
            getGraphics(params[0]).drawRect(params[1], params[2], params[3], params[4]);
            break;
         case 289:
            ((Graphics) resolveObject(params[0])).fillRect(params[1], params[2], params[3], params[4]);
            break;
         case 290:
         {
            Graphics graphics = (Graphics) resolveObject(params[0]);
            int radius = params[3];
            // The same box as the fill of case 291: a diameter of radius*2 around the centre.
            graphics.drawArc(params[1] - radius, params[2] - radius, radius << 1, radius << 1, 0, 360);
            break;
         }
         // The fill covers the box around the centre that case 290 draws. Centre (10, 20) with
         // radius 5 gives the box (5, 15) of size 10 by 10.
         case 291:
         {
            Graphics graphics = (Graphics) resolveObject(params[0]);
            int radius = params[3];
            graphics.fillArc(params[1] - radius, params[2] - radius, radius << 1, radius << 1, 0, 360);
            break;
         }
         // Encodes in the modified UTF-8 of writeUTF. For example, "ab" is written as 00 02 61 62
         // and returned as 61 62. Text whose encoding exceeds 65535 bytes throws
         // UTFDataFormatException.
         case 512:
         {
            String text = (String) resolveObject(params[0]);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeUTF(text);
            output.flush();
            byte[] encoded = buffer.toByteArray();
            // drop the two-byte length prefix written by writeUTF
            byte[] bytes = new byte[encoded.length - 2];
            System.arraycopy(encoded, 2, bytes, 0, encoded.length - 2);
            return storeObject(bytes);
         }
         // A null operand is appended as the four letters null, so null followed by "x" gives
         // "nullx".
         case 513:
         {
            String strA = (String) resolveObject(params[0]);
            String strB = (String) resolveObject(params[1]);
            return storeObject(new StringBuffer().append(strA).append(strB).toString());
         }
         // Returns the character count, or 0 for a null string.
         case 514:
         {
            String text = (String) resolveObject(params[0]);
            if (text == null)
               return 0;
            return text.length();
         }
         // params[1] is the start and params[2] the length. For "abcdefg", start 2 and length 3
         // give "cde". An out-of-range value throws StringIndexOutOfBoundsException.
         case 515:
         {
            String text = (String) resolveObject(params[0]);
            return storeObject(text.substring(params[1], params[1] + params[2]));
         }
         // Searches from index params[2] and returns -1 when the text is not found.
         case 516:
            return ((String) resolveObject(params[0])).indexOf((String) resolveObject(params[1]), params[2]);
         // Appends the int as decimal, so "hp" and 5 give "hp5".
         case 517:
         {
            String text = (String) resolveObject(params[0]);
            return storeObject(new StringBuffer().append(text).append(params[1]).toString());
         }
         // Returns 1 only for equal text. A null first string throws NullPointerException, while a
         // null second one gives 0.
         case 518:
            if (((String) resolveObject(params[0])).equals(resolveObject(params[1])))
               return 1;
            return 0;
         // Returns the char as its int code, so 'A' gives 65.
         case 519:
            return ((String) resolveObject(params[0])).charAt(params[1]);
         case 520:
            return storeObject(((String) resolveObject(params[0])).trim());
         // Decodes the bytes with the named encoding. An unsupported encoding name throws
         // UnsupportedEncodingException, which leaves through sneakyThrow.
         case 521:
            return storeObject(new String((byte[]) resolveObject(params[0]), (String) resolveObject(params[1])));
         // Uses only the first character of each pattern string, so ("a-b-c", "-x", "+") gives
         // "a+b+c". An empty pattern throws StringIndexOutOfBoundsException.
         case 528:
            return storeObject(((String) resolveObject(params[0])).replace(
                  ((String) resolveObject(params[1])).charAt(0), ((String) resolveObject(params[2])).charAt(0)));
         // Appends the int as a single character, so 65 appends "A".
         case 529:
         {
            String text = (String) resolveObject(params[0]);
            return storeObject(new StringBuffer().append(text).append((char) params[1]).toString());
         }
         // Inserts the string params[2] at index params[1]. For example, "abcd", 2 and "XY" give
         // "abXYcd".
         case 530:
         {
            String text = (String) resolveObject(params[0]);
            return storeObject(new StringBuffer().append(text.substring(0, params[1]))
                  .append((String) resolveObject(params[2])).append(text.substring(params[1], text.length()))
                  .toString());
         }
         case 531:
            if (((String) resolveObject(params[0])).startsWith((String) resolveObject(params[1])))
               return 1;
            return 0;
         // Returns a handle to the text that StringUtil.join builds from the Vector.
         case 532:
            return storeObject(StringUtil.join((Vector) resolveObject(params[0])));
         case 533:
            if (((String) resolveObject(params[0])).endsWith((String) resolveObject(params[1])))
               return 1;
            return 0;
         // Cases 534 to 537 give scripts a mutable buffer: create it, append strings, set the
         // length, and read it out as a String.
         case 534:
            return storeObject(new StringBuffer());
         case 535:
            ((StringBuffer) resolveObject(params[0])).append((String) resolveObject(params[1]));
            break;
         case 536:
            ((StringBuffer) resolveObject(params[0])).setLength(params[1]);
            break;
         case 537:
            return storeObject(((StringBuffer) resolveObject(params[0])).toString());
         case 538:
            return FontUtils.getAdjustedStringWidth((String) resolveObject(params[0]));
         // Returns the sign-carrying difference from compareTo: negative when params[0] sorts
         // first and 0 when the strings are equal.
         case 539:
            return ((String) resolveObject(params[0])).compareTo((String) resolveObject(params[1]));
         // Only exactly 1 turns fast mode on. The Drawable cases up to 778 pass straight through
         // to the object behind params[0].
         case 768:
            ((Drawable) resolveObject(params[0])).setFast(params[1] == 1);
            break;
         case 769:
            if (((Drawable) resolveObject(params[0])).isPaused())
               return 1;
            return 0;
         case 770:
            return storeObject(((Drawable) resolveObject(params[0])).copy());
         case 771:
            ((Drawable) resolveObject(params[0])).setActive(params[1] == 1);
            break;
         case 772:
            if (((Drawable) resolveObject(params[0])).finished)
               return 1;
            return 0;
         case 773:
            return ((Drawable) resolveObject(params[0])).getFrame();
         // Builds a new Drawable from a name and gives it the frames of the Sprite behind
         // params[1].
         case 774:
         {
            Drawable animator = new Drawable((String) resolveObject(params[0]));
            animator.setFrames((Sprite) resolveObject(params[1]));
            return storeObject(animator);
         }
         case 775:
            ((Drawable) resolveObject(params[0])).reset();
            break;
         // Both coordinates are set in one call, x first and then y.
         case 776:
            ((Drawable) resolveObject(params[0])).setX(params[1]);
            ((Drawable) resolveObject(params[0])).setY(params[2]);
            break;
         // Fills a fresh four-int array for params[1] and returns a handle to that array.
         case 777:
            return storeObject(((Drawable) resolveObject(params[0])).fillBounds(new int[4], params[1]));
         case 778:
            ((Drawable) resolveObject(params[0])).draw((Graphics) resolveObject(params[1]), params[2], params[3]);
            break;
         // Activates and places the Drawable, registers it in Overlay.activeEffects under its id,
         // and returns that id for later use.
         case 779:
         {
            Drawable animator = (Drawable) resolveObject(params[0]);
            int x = params[1];
            int y = params[2];
            int width = params[3];
            int height = params[4];
            boolean randomOffset = params[5] == 1;
            animator.setActive(true);
            animator.setPosition(x, y);
            animator.setWidth(width);
            animator.setHeight(height);
            animator.setRandomOffset(randomOffset);
            Overlay.activeEffects.put(new Integer(animator.getId()), animator);
            return animator.getId();
         }
         // Ties the Drawable to the host Session through its effect field before playing it, then
         // registers it in Overlay.activeEffects the same way as case 779.
         case 780:
         {
            Drawable animator = (Drawable) resolveObject(params[0]);
            animator.effect = (Session) this.host;
            int x = params[1];
            int y = params[2];
            int start = params[3];
            int count = params[4];
            int speed = params[5];
            Widget sprite = (Widget) resolveObject(params[6]);
            Object data = resolveObject(params[7]);
            animator.setActive(true);
            animator.setPosition(x, y);
            animator.play(start, count, speed, sprite, data);
            Overlay.activeEffects.put(new Integer(animator.getId()), animator);
            return animator.getId();
         }
         // The resource is fetched by name, and only exactly 1 sets the second flag.
         case 1024:
            return storeObject(ResourceManager.get((String) resolveObject(params[0]), params[1] == 1));
         // params[1] supplies the frame data as bytes directly, while case 1026 loads the data by
         // resource name.
         case 1025:
         {
            Object[] items = (Object[]) resolveObject(params[0]);
            // Copies into a typed array, so a non-AnimatedSprite element throws an ArrayStoreException.
            AnimatedSprite[] images = new AnimatedSprite[items.length];
            System.arraycopy(items, 0, images, 0, items.length);
            byte[] data = (byte[]) resolveObject(params[1]);
            return storeObject(new Sprite(images, data));
         }
         case 1026:
         {
            Object[] items = (Object[]) resolveObject(params[0]);
            AnimatedSprite[] images = new AnimatedSprite[items.length];
            System.arraycopy(items, 0, images, 0, items.length);
            String name = (String) resolveObject(params[1]);
            return storeObject(new Sprite(images, AppContext.resources.getBytes(name)));
         }
         case 1027:
            ((Sprite) resolveObject(params[0])).draw((Graphics) resolveObject(params[1]), params[2], params[3],
                  params[4]);
            break;
         case 1028:
            ((Sprite) resolveObject(params[0])).drawPart((Graphics) resolveObject(params[1]), params[2],
                  params[3], params[4], params[5]);
            break;
         // Cases 1029 to 1031 return plain ints from the Sprite. Case 1031 counts the entries in
         // its partStart array.
         case 1029:
            return ((Sprite) resolveObject(params[0])).measure(params[1]);
         case 1030:
            return storeObject(((Sprite) resolveObject(params[0])).fillBox(new int[4], params[1]));
         case 1031:
            return ((Sprite) resolveObject(params[0])).partStart.length;
         // Cases 1277 to 1279 go through Owner. Case 1278 requests the load first and returns the
         // instance id that the animation store gives back.
         case 1277:
            return storeObject(Owner.acquire((String) resolveObject(params[0]), params[1]));
         case 1278:
         {
            String name = (String) resolveObject(params[0]);
            Owner.requestLoad(name);
            return AppContext.animations.requestInstance(name, params[1], params[2], params[3]);
         }
         case 1279:
            Owner.releaseInstance(params[0]);
            break;
         // Same fetch as case 1024, but the cast requires an AnimatedSprite, and any other
         // resource type throws ClassCastException.
         case 1280:
            return storeObject((AnimatedSprite) ResourceManager.get((String) resolveObject(params[0]), params[1] == 1));
         // Returns 0 instead of a handle when building from the bytes throws any Exception.
         case 1283:
            try
            {
               return storeObject(new AnimatedSprite((byte[]) resolveObject(params[0])));
            }
            catch (Exception e)
            {
               return 0;
            }
         // Case 1284 passes a fixed 0 as the fifth argument of drawScaled, and case 1297 passes
         // params[5] there instead.
         case 1284:
            ((AnimatedSprite) resolveObject(params[0])).drawScaled((Graphics) resolveObject(params[1]), params[2], params[3],
                  params[4], 0, params[5]);
            break;
         case 1285:
            return ((AnimatedSprite) resolveObject(params[0])).getFrameWidth(params[1]);
         case 1286:
            return ((AnimatedSprite) resolveObject(params[0])).getFrameHeight(params[1]);
         // Cases 1287, 1288, 1289 and 1296 set effect modes 5, 1, 2 and 3 on the image's sheet,
         // and all but mode 5 also store params[1]. An image without a sheet is left unchanged.
         case 1287:
         {
            AnimatedSprite image = (AnimatedSprite) resolveObject(params[0]);
            if (image.sheet != null)
               image.sheet.effectMode = 5;
            break;
         }
         case 1288:
         {
            AnimatedSprite image = (AnimatedSprite) resolveObject(params[0]);
            if (image.sheet != null)
            {
               ImageSet sheet = image.sheet;
               sheet.effectMode = 1;
               sheet.effectValue = params[1];
            }
            break;
         }
         case 1289:
         {
            AnimatedSprite image = (AnimatedSprite) resolveObject(params[0]);
            if (image.sheet != null)
            {
               ImageSet sheet = image.sheet;
               sheet.effectMode = 2;
               sheet.effectValue = params[1];
            }
            break;
         }
         case 1296:
         {
            AnimatedSprite image = (AnimatedSprite) resolveObject(params[0]);
            if (image.sheet != null)
            {
               ImageSet sheet = image.sheet;
               sheet.effectMode = 3;
               sheet.effectValue = params[1];
            }
            break;
         }
         case 1297:
            ((AnimatedSprite) resolveObject(params[0])).drawScaled((Graphics) resolveObject(params[1]), params[2], params[3],
                  params[4], params[5], params[6]);
            break;
         case 1298:
            ((AnimatedSprite) resolveObject(params[0])).drawFrame((Graphics) resolveObject(params[1]), params[2],
                  params[3], params[4], params[5], params[6], params[7], params[8]);
            break;
         // Reads past the end of the data throw EOFException, which leaves through sneakyThrow
         // like any other stream error.
         case 1536:
            return ((DataInputStream) resolveObject(params[0])).readUnsignedByte();
         case 1537:
            return ((DataInputStream) resolveObject(params[0])).readUnsignedShort();
         // Case 1538 wraps a byte array for reading and case 1539 makes an empty output buffer.
         // Both return handles that the read and write cases below resolve.
         case 1538:
            return storeObject(new DataInputStream(new ByteArrayInputStream((byte[]) resolveObject(params[0]))));
         case 1539:
            return storeObject(new ByteArrayOutputStream());
         case 1540:
            return ((DataInputStream) resolveObject(params[0])).readInt();
         case 1541:
            return ((DataInputStream) resolveObject(params[0])).readShort();
         case 1542:
            return ((DataInputStream) resolveObject(params[0])).readByte();
         case 1543:
            if (((DataInputStream) resolveObject(params[0])).readBoolean())
               return 1;
            return 0;
         case 1544:
            return storeObject(((DataInputStream) resolveObject(params[0])).readUTF());
         // A new DataOutputStream is wrapped around the stored buffer for each write.
         // DataOutputStream keeps no buffer of its own, so the bytes land in the array at once and
         // the wrapper can be dropped without flushing. Ints are written big-endian, so 258
         // becomes 00 00 01 02.
         case 1545:
            new DataOutputStream((ByteArrayOutputStream) resolveObject(params[0])).writeInt(params[1]);
            break;
         case 1552:
            new DataOutputStream((ByteArrayOutputStream) resolveObject(params[0])).writeShort((short) params[1]);
            break;
         // Keeps the two-byte length prefix of writeUTF, unlike native 512, which strips it.
         case 1553:
            new DataOutputStream((ByteArrayOutputStream) resolveObject(params[0]))
                  .writeUTF((String) resolveObject(params[1]));
            break;
         case 1554:
            new DataOutputStream((ByteArrayOutputStream) resolveObject(params[0])).writeByte((byte) params[1]);
            break;
         case 1555:
            new DataOutputStream((ByteArrayOutputStream) resolveObject(params[0])).writeBoolean(params[1] != 0);
            break;
         // Returns the number of bytes written so far.
         case 1556:
            return ((ByteArrayOutputStream) resolveObject(params[0])).size();
         // Returns a handle to a copy of the bytes, which later writes do not change.
         case 1557:
            return storeObject(((ByteArrayOutputStream) resolveObject(params[0])).toByteArray());
         // Fills the whole target array or throws EOFException when the input runs short.
         case 1558:
            ((DataInputStream) resolveObject(params[0])).readFully((byte[]) resolveObject(params[1]));
            break;
         case 1559:
            new DataOutputStream((ByteArrayOutputStream) resolveObject(params[0]))
                  .write((byte[]) resolveObject(params[1]));
            break;
         // Creates a Form with this object as its listener, so its commands reach commandAction.
         case 1792:
         {
            Form form = new Form((String) resolveObject(params[0]));
            form.setCommandListener(this);
            return storeObject(form);
         }
         // Appends a TextField with label params[1], initial text params[2], maximum size
         // params[3] and constraints params[4].
         case 1793:
         {
            Form form = (Form) resolveObject(params[0]);
            String label = (String) resolveObject(params[1]);
            String text = (String) resolveObject(params[2]);
            form.append(new TextField(label, text, params[3], params[4]));
            break;
         }
         // Adds a Command with label params[1], type params[2] and priority params[3].
         case 1794:
         {
            Form form = (Form) resolveObject(params[0]);
            String label = (String) resolveObject(params[1]);
            form.addCommand(new Command(label, params[2], params[3]));
            break;
         }
         case 1795:
         {
            Form form = (Form) resolveObject(params[0]);
            GameMidlet.display.setCurrent(form);
            break;
         }
         // Reads the text of the TextField at index params[1], giving an empty string when it
         // returns null. An item of another type throws ClassCastException.
         case 1796:
         {
            Form form = (Form) resolveObject(params[0]);
            String text;
            if ((text = ((TextField) form.get(params[1])).getString()) == null)
               text = "";
            return storeObject(text);
         }
         // A null text leaves the field unchanged rather than clearing it.
         case 1797:
         {
            Form form = (Form) resolveObject(params[0]);
            TextField field = (TextField) form.get(params[1]);
            String text;
            if ((text = (String) resolveObject(params[2])) != null)
               field.setString(text);
            break;
         }
         // Returns the label recorded by commandAction, or a handle of null before any command has
         // been chosen.
         case 1798:
            return storeObject(lastCommandLabel);
         // Appends a ChoiceGroup of type params[2] with the strings behind params[3] and no
         // images.
         case 1799:
         {
            Form form = (Form) resolveObject(params[0]);
            String label = (String) resolveObject(params[1]);
            String[] choices = (String[]) resolveObject(params[3]);
            form.append(new ChoiceGroup(label, params[2], choices, null));
            break;
         }
         case 1800:
         {
            Form form = (Form) resolveObject(params[0]);
            ((ChoiceGroup) form.get(params[1])).setSelectedFlags((boolean[]) resolveObject(params[2]));
            break;
         }
         // Sizes the flag array to the group, so the result holds one boolean per choice, in
         // order.
         case 1801:
         {
            Form form = (Form) resolveObject(params[0]);
            ChoiceGroup group = (ChoiceGroup) form.get(params[1]);
            boolean[] flags = new boolean[group.size()];
            group.getSelectedFlags(flags);
            return storeObject(flags);
         }
         // Inserts a StringItem at index params[1], shifting later items down by one.
         case 1808:
         {
            Form form = (Form) resolveObject(params[0]);
            String label = (String) resolveObject(params[2]);
            String text = (String) resolveObject(params[3]);
            form.insert(params[1], new StringItem(label, text));
            break;
         }
         case 1809:
         {
            Form form = (Form) resolveObject(params[0]);
            TextField field = (TextField) form.get(params[1]);
            return field.getCaretPosition();
         }
         // Creates a message from a type narrowed to short and a flag set only by exactly 1. The
         // read and write cases that follow go through its own position.
         case 2048:
            return storeObject(new Command2((short) params[0], params[1] == 1));
         case 2049:
            return ((Command2) resolveObject(params[0])).type;
         case 2050:
            ((Command2) resolveObject(params[0])).rewind();
            break;
         case 2051:
            return ((Command2) resolveObject(params[0])).getLength();
         // Reads move forward through the message in sequence, so a script must read in the order
         // the fields were written. Case 2050 rewinds it to the start.
         case 2052:
            return ((Command2) resolveObject(params[0])).readInt();
         case 2053:
            return ((Command2) resolveObject(params[0])).readShort();
         case 2054:
            if (((Command2) resolveObject(params[0])).readBoolean())
               return 1;
            return 0;
         case 2055:
            return storeObject(((Command2) resolveObject(params[0])).readString());
         case 2056:
            ((Command2) resolveObject(params[0])).writeInt(params[1]);
            break;
         case 2057:
            ((Command2) resolveObject(params[0])).writeShort((short) params[1]);
            break;
         case 2064:
            ((Command2) resolveObject(params[0])).writeString((String) resolveObject(params[1]));
            break;
         case 2065:
            ((Command2) resolveObject(params[0])).writeByte((byte) params[1]);
            break;
         case 2066:
            ((Command2) resolveObject(params[0])).writeBoolean(params[1] != 0);
            break;
         case 2067:
            return storeObject(((Command2) resolveObject(params[0])).readIntArray());
         case 2068:
            return storeObject(((Command2) resolveObject(params[0])).readShortArray());
         case 2069:
            return storeObject(((Command2) resolveObject(params[0])).readStringArray());
         case 2070:
            return storeObject(((Command2) resolveObject(params[0])).readBooleanArray());
         case 2071:
            return storeObject(((Command2) resolveObject(params[0])).readBytes());
         case 2072:
            ((Command2) resolveObject(params[0])).writeIntArray((int[]) resolveObject(params[1]));
            break;
         case 2073:
            ((Command2) resolveObject(params[0])).writeShortArray((short[]) resolveObject(params[1]));
            break;
         case 2080:
         {
            Object[] items = (Object[]) resolveObject(params[1]);
            String[] strings = new String[items.length];
            System.arraycopy(items, 0, strings, 0, items.length);
            ((Command2) resolveObject(params[0])).writeStringArray(strings);
            break;
         }
         case 2081:
            ((Command2) resolveObject(params[0])).writeBooleanArray((boolean[]) resolveObject(params[1]));
            break;
         case 2082:
            ((Command2) resolveObject(params[0])).writeByteArray((byte[]) resolveObject(params[1]));
            break;
         // Seals the message, then sends it and returns the result of Connection.send.
         case 2083:
         {
            Command2 message = (Command2) resolveObject(params[0]);
            message.seal();
            return Connection.send(message);
         }
         case 2084:
            return storeObject(TaskQueue.current);
         case 2085:
            ((Command2) resolveObject(params[0])).urgent = params[1] == 1;
            break;
         // Seals the message and appends it to TaskQueue.queue, returning nothing. Case 2083 sends
         // at once instead.
         case 2086:
         {
            Command2 message = (Command2) resolveObject(params[0]);
            message.seal();
            TaskQueue.queue.addElement(message);
            break;
         }
         case 2087:
            return ((Command2) resolveObject(params[0])).requestId;
         case 2089:
            return ((Command2) resolveObject(params[0])).readByte();
         case 2096:
            return ((Command2) resolveObject(params[0])).getPosition();
         case 2097:
            return storeObject(((Command2) resolveObject(params[0])).getString(params[1]));
         // Vector cases from here to 2310 take the Vector handle in params[0] and an element
         // handle or index in the later params.
         case 2304:
            return storeObject(new Vector());
         case 2305:
            return ((Vector) resolveObject(params[0])).size();
         case 2306:
            ((Vector) resolveObject(params[0])).addElement(resolveObject(params[1]));
            break;
         // Removing shifts later elements down by one, so index i+1 becomes index i.
         case 2307:
            ((Vector) resolveObject(params[0])).removeElementAt(params[1]);
            break;
         // An index outside the Vector throws ArrayIndexOutOfBoundsException.
         case 2308:
            return storeObject(((Vector) resolveObject(params[0])).elementAt(params[1]));
         // A null Vector is skipped here, unlike the other Vector cases.
         case 2309:
         {
            Vector vector;
            if ((vector = (Vector) resolveObject(params[0])) != null)
               vector.removeAllElements();
            break;
         }
         case 2310:
            ((Vector) resolveObject(params[0])).insertElementAt(resolveObject(params[1]), params[2]);
            break;
         // Copies the elements into a new array, in order. A null Vector gives a handle of null.
         case 2311:
         {
            Vector vector;
            if ((vector = (Vector) resolveObject(params[0])) != null)
            {
               Object[] items = new Object[vector.size()];
               for (int i = 0; i < items.length; i++)
                  items[i] = vector.elementAt(i);
               return storeObject(items);
            }
            return storeObject(null);
         }
         // params[1] is the start index, params[2] the count and params[3] the index of the script
         // compare function.
         case 2312:
            sortRange((Vector) resolveObject(params[0]), params[1], params[2], params[3]);
            break;
         // Cases 2560 and 2561 create two kinds of map. The cases that follow use either one
         // through the Dictionary type.
         case 2560:
            return storeObject(new ObjectMap());
         case 2561:
            return storeObject(new Buffer());
         case 2562:
            return storeObject(((Dictionary) resolveObject(params[0])).keyAt(params[1]));
         case 2563:
            return storeObject(((Dictionary) resolveObject(params[0])).valueAt(params[1]));
         case 2564:
            ((Dictionary) resolveObject(params[0])).clear();
            break;
         case 2565:
            ((Dictionary) resolveObject(params[0])).put(resolveObject(params[1]), resolveObject(params[2]));
            break;
         case 2566:
            return storeObject(((Dictionary) resolveObject(params[0])).get(resolveObject(params[1])));
         case 2567:
            ((Dictionary) resolveObject(params[0])).remove(resolveObject(params[1]));
            break;
         case 2568:
            return storeObject(((Dictionary) resolveObject(params[0])).keys());
         case 2569:
            return storeObject(((Dictionary) resolveObject(params[0])).toArray());
         case 2576:
            return ((Dictionary) resolveObject(params[0])).size();
         case 2577:
            if (((Dictionary) resolveObject(params[0])).containsKey(resolveObject(params[1])))
               return 1;
            return 0;
         case 2578:
            if (((Dictionary) resolveObject(params[0])).containsValue(resolveObject(params[1])))
               return 1;
            return 0;
         // Cases 2816 and 2817 set global state. Network use is enabled only by exactly 1.
         case 2816:
            AppContext.setState(params[0]);
            break;
         case 2817:
            GameMidlet.instance.getNetwork().enabled = params[0] == 1;
            break;
         // Argument order is args (params[0]), session name (params[1]) and function name
         // (params[2]). An unknown name gives a null session and throws NullPointerException.
         case 2818:
         {
            Session level = CommandRunner.findEntry((String) resolveObject(params[1]));
            return level.vm.callExport((String) resolveObject(params[2]), (int[]) resolveObject(params[0]));
         }
         // Returns 1 when a session with that name is loaded and 0 otherwise.
         case 2819:
            if (CommandRunner.isLoaded((String) resolveObject(params[0])))
               return 1;
            return 0;
         // Calls function index params[1] of the named session with the args behind params[2]. It
         // returns 0 when the index is 0 or no session has that name.
         case 2820:
         {
            Session level;
            if (params[1] != 0 && (level = CommandRunner.findEntry((String) resolveObject(params[0]))) != null)
               return level.vm.callIndex(params[1], (int[]) resolveObject(params[2]));
            break;
         }
         // Cases 12288 and 12289 add the actor to and remove it from the shared ActorRegistry.
         case 12288:
            ActorRegistry.registerActor((Widget) resolveObject(params[0]));
            break;
         case 12289:
            ActorRegistry.removeActor((Widget) resolveObject(params[0]));
            break;
         case 12290:
            ((Widget) resolveObject(params[0])).update();
            break;
         // Plays the named child on the stage with itself as target, a false flag, and null data
         // and session. Case 12293 passes data and the host instead.
         case 12292:
         {
            // The resolved Widget is used through its Stage type and also passed back in as
            // itself.
            Stage stage = (Widget) resolveObject(params[0]);
            String name = (String) resolveObject(params[1]);
            stage.playChild(name, params[2], params[3], params[4], stage, false, null, null);
            break;
         }
         case 12293:
         {
            Widget sprite = (Widget) resolveObject(params[0]);
            sprite.playChild((String) resolveObject(params[1]), params[2], params[3], params[4], sprite, false,
                  resolveObject(params[5]), (Session) this.host);
            break;
         }
         // params[1] is narrowed to byte, so a value of 200 arrives as -56.
         case 12294:
            ((Widget) resolveObject(params[0])).addText((byte) params[1], (String) resolveObject(params[2]),
                  params[3], params[4], params[5], params[6], params[7], params[8]);
            break;
         // Case 12295 passes this dispatcher, no byte data and two zeros as the last arguments.
         // Case 12298 fixes two middle arguments to 0 and 1 and passes byte data and two more
         // ints.
         case 12295:
            ((Widget) resolveObject(params[0])).addLayer((byte) params[1], (String) resolveObject(params[2]),
                  params[3], params[4], params[5], params[6], params[7], params[8], params[9], params[10],
                  resolveObject(params[11]), this, null, 0, 0);
            break;
         case 12296:
            ((Widget) resolveObject(params[0])).addShape((byte) params[1], (String) resolveObject(params[2]),
                  params[3], params[4], params[5], params[6], params[7], params[8], params[9], params[10],
                  params[11], params[12], params[13]);
            break;
         case 12298:
            ((Widget) resolveObject(params[0])).addLayer((byte) params[1], (String) resolveObject(params[2]),
                  params[3], params[4], params[5], 0, 1, params[6], params[7], params[8], resolveObject(params[9]),
                  this, (byte[]) resolveObject(params[10]), params[11], params[12]);
            break;
         case 12304:
            return storeObject(((Widget) resolveObject(params[0])).getBody());
         case 12305:
            ((Stage) resolveObject(params[0])).setAlias((String) resolveObject(params[1]),
                  (String) resolveObject(params[2]));
            break;
         // Only exactly 1 sets the aliased flag.
         case 12306:
         {
            Stage stage = (Widget) resolveObject(params[0]);
            stage.aliased = params[1] == 1;
            break;
         }
         // Returns 1 only for a non-null stage whose aliased flag is set.
         case 12307:
         {
            Stage stage;
            if ((stage = (Widget) resolveObject(params[0])) != null)
            {
               if (stage.aliased)
                  return 1;
            }
            return 0;
         }
         case 12309:
            ((Widget) resolveObject(params[0])).addChild((Drawable) resolveObject(params[1]));
            break;
         // Exactly 1 in params[2] activates the named child, and any other value deactivates it. A
         // name with no child does nothing.
         case 12311:
         {
            Stage stage = (Widget) resolveObject(params[0]);
            String name = (String) resolveObject(params[1]);
            if (params[2] == 1)
            {
               Drawable animator;
               if ((animator = (Drawable) stage.childrenByName.get(name)) != null)
                  animator.setActive(true);
               break;
            }
            Drawable animator;
            if ((animator = (Drawable) stage.childrenByName.get(name)) != null)
               animator.setActive(false);
            break;
         }
         // Returns 1 both when the animator at index params[1] is stopped and when there is no
         // animator at that index.
         case 12312:
         {
            Drawable animator;
            if ((animator = ((Widget) resolveObject(params[0])).getAnimatorAt(params[1])) != null)
            {
               if (animator.isStopped())
                  return 1;
               return 0;
            }
            return 1;
         }
         // Returns 1 when Collision.hasAllNames is true for the widget and the name array.
         case 12313:
            if (Collision.hasAllNames((Widget) resolveObject(params[0]), (String[]) resolveObject(params[1])))
               return 1;
            return 0;
         case 12314:
            if (((Widget) resolveObject(params[0])).hasChild((String) resolveObject(params[1])))
               return 1;
            return 0;
         case 12320:
            return storeObject(((Widget) resolveObject(params[0])).getTags());
         case 12321:
            return storeObject(((Widget) resolveObject(params[0])).getName());
         case 12322:
            ((Widget) resolveObject(params[0])).setName((String) resolveObject(params[1]));
            break;
         case 12323:
            return ((Widget) resolveObject(params[0])).getState();
         case 12324:
            ((Widget) resolveObject(params[0])).setLevel(params[1]);
            break;
         // Cases 12325 to 12328 read the speed and acceleration fields directly, and cases 12337
         // to 12340 write them with no checks.
         case 12325:
            return ((Widget) resolveObject(params[0])).speedX;
         case 12326:
            return ((Widget) resolveObject(params[0])).speedY;
         case 12327:
            return ((Widget) resolveObject(params[0])).accelX;
         case 12328:
            return ((Widget) resolveObject(params[0])).accelY;
         case 12329:
         {
            Stage stage = (Widget) resolveObject(params[0]);
            int[] out = new int[2];
            out[0] = stage.x;
            out[1] = stage.y;
            return storeObject(out);
         }
         // Moves the widget through setPosition, not by writing x and y directly.
         case 12336:
            ((Widget) resolveObject(params[0])).setPosition(params[1], params[2]);
            break;
         case 12337:
            ((Widget) resolveObject(params[0])).speedX = params[1];
            break;
         case 12338:
            ((Widget) resolveObject(params[0])).accelX = params[1];
            break;
         case 12339:
            ((Widget) resolveObject(params[0])).speedY = params[1];
            break;
         case 12340:
            ((Widget) resolveObject(params[0])).accelY = params[1];
            break;
         case 12341:
            return ((Widget) resolveObject(params[0])).x;
         case 12342:
            return ((Widget) resolveObject(params[0])).y;
         case 12343:
            return ((Widget) resolveObject(params[0])).getWidth();
         case 12344:
            return ((Widget) resolveObject(params[0])).getHeight();
         // Places the effect at (x, y), activates it, appends it to the sprite's effects list, and
         // returns its id.
         case 12345:
         {
            Widget sprite = (Widget) resolveObject(params[0]);
            Drawable animator = (Drawable) resolveObject(params[1]);
            int x = params[2];
            int y = params[3];
            animator.setX(x);
            animator.setY(y);
            animator.setActive(true);
            sprite.effects.addElement(animator);
            return animator.getId();
         }
         case 12352:
            return storeObject(((Widget) resolveObject(params[0])).getAnimatorAt(params[1]));
         case 12353:
            ((Widget) resolveObject(params[0])).setState(params[1]);
            break;
         case 12354:
            ((Widget) resolveObject(params[0])).setLabel((String) resolveObject(params[1]));
            break;
         case 12355:
            ((Widget) resolveObject(params[0])).setMirrored(params[1] == 1);
            break;
         case 12356:
            if (((Widget) resolveObject(params[0])).mirrored)
               return 1;
            return 0;
         case 12357:
            ((Widget) resolveObject(params[0])).setAutoAlign(params[1] == 1);
            break;
         case 12358:
            if (((Widget) resolveObject(params[0])).autoAlign)
               return 1;
            return 0;
         // Passes six collision-box values through in order.
         case 12360:
            ((Widget) resolveObject(params[0])).setCollisionBox(params[1], params[2], params[3], params[4],
                  params[5], params[6]);
            break;
         // A null icon makes addLabel receive null frames too, even when params[4] names an array.
         case 12361:
         {
            Widget sprite = (Widget) resolveObject(params[0]);
            String text = (String) resolveObject(params[1]);
            int duration = params[2];
            Object icon = resolveObject(params[3]);
            int[] frames = (int[]) resolveObject(params[4]);
            if (icon == null)
            {
               sprite.addLabel(text, duration, null, null);
               break;
            }
            sprite.addLabel(text, duration, (AnimatedSprite) icon, frames);
            break;
         }
         case 12362:
            ((Widget) resolveObject(params[0])).clearChildren();
            break;
         case 12368:
            ((Widget) resolveObject(params[0])).resetState();
            break;
         case 12369:
            ((Widget) resolveObject(params[0])).setEnabled(params[1] == 1);
            break;
         case 12370:
            ((Widget) resolveObject(params[0])).locked = params[1] == 1;
            break;
         case 12371:
            return ((Widget) resolveObject(params[0])).getFrame();
         case 12373:
            return ((Widget) resolveObject(params[0])).getFrameCount();
         case 12374:
            return ((Widget) resolveObject(params[0])).getStatus();
         // After turnTo, the raw facing is written to direction, narrowed to byte.
         case 12375:
         {
            Widget sprite = (Widget) resolveObject(params[0]);
            int facing = params[1];
            sprite.turnTo(facing);
            sprite.direction = (byte) facing;
            break;
         }
         case 12376:
            return storeObject(((Widget) resolveObject(params[0])).getChild((String) resolveObject(params[1])));
         case 12377:
            ((Widget) resolveObject(params[0])).setData(params[1], resolveObject(params[2]));
            break;
         // Cases 12384 and 12385 return 1 when a path was started, and take a final flag set only
         // by exactly 1.
         case 12384:
            if (Collision.startPath((Widget) resolveObject(params[0]), params[1], params[2], params[3], params[4],
                  (int[]) resolveObject(params[5]), params[6] == 1))
               return 1;
            return 0;
         case 12385:
            if (Collision.startPathToWidget((Widget) resolveObject(params[0]), params[1], params[2],
                  (Widget) resolveObject(params[3]), (int[]) resolveObject(params[4]), params[5] == 1))
               return 1;
            return 0;
         case 12386:
            ((Widget) resolveObject(params[0])).pathFollower.reset();
            break;
         case 12387:
            Collision.faceActor((Widget) resolveObject(params[0]), params[1], params[2] == 1);
            break;
         // Returns a handle to the widget's live moveQueue, so the script sees later changes to
         // it.
         case 12388:
            return storeObject(((Widget) resolveObject(params[0])).moveQueue);
         case 12389:
            return ((Widget) resolveObject(params[0])).getLevel();
         case 12390:
            ((Widget) resolveObject(params[0])).setSpeed(params[1]);
            break;
         case 12393:
            ((Widget) resolveObject(params[0])).ghost = params[1] == 1;
            break;
         case 12400:
            return ((Widget) resolveObject(params[0])).direction;
         // Sets the facing. For example, -1 resets direction to getStatus(), while 3 stores 3.
         case 12401:
         {
            Widget sprite = (Widget) resolveObject(params[0]);
            int facing = params[1];
            // a negative value restores the default facing
            if (facing < 0)
            {
               sprite.direction = sprite.getStatus();
               break;
            }
            sprite.direction = (byte) facing;
            break;
         }
         case 12402:
            if (((Widget) resolveObject(params[0])).moving)
               return 1;
            return 0;
         case 12403:
            ((Widget) resolveObject(params[0])).moving = params[1] == 1;
            break;
         case 12404:
            ((Widget) resolveObject(params[0])).hidden = params[1] == 1;
            break;
         case 12405:
            if (((Widget) resolveObject(params[0])).hidden)
               return 1;
            return 0;
         case 12406:
            return storeObject(((Widget) resolveObject(params[0])).shadow);
         case 12408:
            ((Widget) resolveObject(params[0])).pinned = params[1] == 1;
            break;
         // Records the origin only the first time. Later calls keep the first position, even after
         // the widget has moved.
         case 12409:
         {
            Widget sprite = (Widget) resolveObject(params[0]);
            if (sprite.origin == null)
            {
               sprite.origin = new int[2];
               sprite.origin[0] = sprite.x;
               sprite.origin[1] = sprite.y;
            }
            break;
         }
         case 12416:
            Collision.queueMovePath((Widget) resolveObject(params[0]), params[1] == 1, params[2], params[3], params[4],
                  (int[]) resolveObject(params[5]));
            break;
         // Jumps to the last queued point when the queue is not empty, then marks the path active
         // either way.
         case 12417:
         {
            Widget sprite = (Widget) resolveObject(params[0]);
            if (sprite.moveQueue.size() > 0)
            {
               int[] position = (int[]) sprite.moveQueue.lastElement();
               sprite.setPosition(position[0], position[1]);
            }
            sprite.pathFollower.pathActive = true;
            break;
         }
         // A name with no child throws NullPointerException when setFrame is called.
         case 12419:
            ((Widget) resolveObject(params[0])).getChild((String) resolveObject(params[1])).setFrame(params[2]);
            break;
         case 12420:
            ((Widget) resolveObject(params[0])).clearEffects();
            break;
         case 12421:
            if (((Widget) resolveObject(params[0])).isIdle())
               return 1;
            return 0;
         // Returns a copy of the children, taken at this moment.
         case 12425:
         {
            Vector children = ((Widget) resolveObject(params[0])).children;
            Object[] items = new Object[children.size()];
            children.copyInto(items);
            return storeObject(items);
         }
         case 12432:
         {
            Stage stage;
            if ((stage = (Stage) resolveObject(params[0])) != null)
               stage.setPivotX(params[1]);
            break;
         }
         case 12433:
         {
            Stage stage;
            if ((stage = (Stage) resolveObject(params[0])) != null)
               stage.setPivotY(params[1]);
            break;
         }
         // setProperty receives params[2] first and params[1] second, so the argument order
         // differs from the order of the params.
         case 12434:
         {
            Widget sprite = (Widget) resolveObject(params[0]);
            String value = (String) resolveObject(params[1]);
            sprite.setProperty((String) resolveObject(params[2]), value);
            break;
         }
         case 12435:
            ((Stage) resolveObject(params[0])).playAnimation((String) resolveObject(params[1]));
            break;
         // Returns 0 when the stage has no body, and otherwise 1 only if the body has the label.
         case 12436:
         {
            Stage stage = (Stage) resolveObject(params[0]);
            String label = (String) resolveObject(params[1]);
            Drawable animator;
            if ((animator = stage.getBody()) == null)
               return 0;
            if (animator.hasLabel(label))
               return 1;
            return 0;
         }
         case 12439:
         {
            Drawable animator = (Drawable) resolveObject(params[1]);
            animator.play(params[2], params[3], params[4], (Widget) resolveObject(params[0]), null);
            break;
         }
         // The session link is set after playDelayed returns, not before.
         case 12440:
         {
            Drawable animator = (Drawable) resolveObject(params[1]);
            animator.playDelayed(params[2], params[3], params[4], (Widget) resolveObject(params[0]),
                  resolveObject(params[5]), params[6]);
            animator.effect = (Session) this.host;
            break;
         }
         // A null sprite is skipped. Only exactly 1 in params[4] sets the paint flag.
         case 12441:
         {
            Graphics graphics = (Graphics) resolveObject(params[0]);
            Widget sprite;
            if ((sprite = (Widget) resolveObject(params[1])) != null)
               sprite.paint(graphics, params[2], params[3], params[4] == 1);
            break;
         }
         case 12442:
            return storeObject(((Stage) resolveObject(params[0])).getBody().getName());
         case 12443:
            ((Widget) resolveObject(params[0])).setFilterMode((byte) params[1]);
            break;
         // Both values are narrowed to byte, so an alpha of 200 is stored as -56.
         case 12444:
         {
            Widget sprite;
            if ((sprite = (Widget) resolveObject(params[0])) != null)
            {
               sprite.blendMode = (byte) params[1];
               sprite.blendAlpha = (byte) params[2];
            }
            break;
         }
         // Same seal and rewind as native 101, but against the PaletteSource's own storage.
         case 12445:
         {
            Object value;
            if ((value = ((PaletteSource) resolveObject(params[0])).getStorage()
                  .get((String) resolveObject(params[1]))) instanceof Command2)
            {
               Command2 message = (Command2) value;
               message.seal();
               message.rewind();
            }
            return storeObject(value);
         }
         // A Command2 is sealed and rewound before it is stored, so a later read through case
         // 12445 starts at the beginning.
         case 12446:
         {
            Object value;
            if ((value = resolveObject(params[2])) instanceof Command2)
            {
               Command2 message = (Command2) value;
               message.seal();
               message.rewind();
            }
            ((PaletteSource) resolveObject(params[0])).getStorage().put((String) resolveObject(params[1]), value);
            break;
         }
         case 12447:
            ((PaletteSource) resolveObject(params[0])).getStorage().remove((String) resolveObject(params[1]));
            break;
         // Returns 1 when ItemDef.create succeeds and -1 when it throws any Exception.
         case 12800:
            try
            {
               ItemDef.create(params[0], params[1], (int[]) resolveObject(params[2]),
                     (int[]) resolveObject(params[3]), (byte[]) resolveObject(params[4]));
               return 1;
            }
            catch (Exception e)
            {
               return -1;
            }
         // Unlike 12800 and 12803, createEmpty is not wrapped, so its failures leave through
         // sneakyThrow.
         case 12801:
            ItemDef.createEmpty(params[0], params[1], (int[]) resolveObject(params[2]),
                  (int[]) resolveObject(params[3]));
            break;
         case 12802:
            ItemDef.destroy(params[0]);
            break;
         case 12803:
            try
            {
               ItemDef.load(params[0], (byte[]) resolveObject(params[1]));
               return 1;
            }
            catch (Exception e)
            {
               return -1;
            }
         case 12804:
            ItemDef.setRange(params[0], params[1], params[2]);
            break;
         case 12805:
            return storeObject(ItemDef.getText(params[0], (String) resolveObject(params[1])));
         // Cases 12806, 12807 and 12809 look items up with true. Case 12816 looks them up with
         // false and returns 0 for a missing item.
         case 12806:
         {
            ItemDef item;
            if ((item = ItemDef.find(params[0], true)) != null)
               item.setMode((byte) params[1]);
            break;
         }
         case 12807:
         {
            ItemDef item;
            if ((item = ItemDef.find(params[0], true)) != null)
               return item.getMode();
            return -1;
         }
         case 12808:
            ItemDef.destroyAll();
            break;
         case 12809:
            return storeObject(ItemDef.find(params[0], true));
         case 12816:
         {
            ItemDef item;
            if ((item = ItemDef.find(params[0], false)) != null)
            {
               if (item.hasFlag(params[1]))
                  return 1;
               return 0;
            }
            return 0;
         }
         // Posts to CommandRunner and returns its int result.
         case 13057:
            return CommandRunner.post((String) resolveObject(params[0]), resolveObject(params[1]));
         case 13058:
            ((Session) this.host).active = params[0] == 1;
            break;
         // Stores the inverse of the argument: exactly 1 clears detached, and any other value sets
         // it.
         case 13059:
            ((Session) this.host).detached = params[0] != 1;
            break;
         // Marks the host disposed. No case here clears the flag again.
         case 13060:
            ((Session) this.host).disposed = true;
            break;
         case 13061:
            CommandRunner.deferOthers((Session) this.host, params[0]);
            break;
         case 13062:
            return storeObject(((Session) resolveObject(params[0])).name);
         case 13063:
            ((Session) this.host).paused = params[0] == 1;
            break;
         case 13064:
            if (((Session) resolveObject(params[0])).paused)
               return 1;
            return 0;
         case 13065:
            return storeObject(CommandRunner.getEntry(params[0]));
         case 13066:
            CommandRunner.unload((String) resolveObject(params[0]));
            break;
         case 13067:
            CommandRunner.activate((String) resolveObject(params[0]));
            break;
         case 13068:
            ((Session) this.host).setVisible(params[0] != 0);
            break;
         // Returns a handle to the session with the given name, or to null.
         case 13072:
            return storeObject(CommandRunner.findEntry((String) resolveObject(params[0])));
         case 13073:
            if (CommandRunner.isLastReady((Session) this.host))
               return 1;
            return 0;
         case 13074:
            return storeObject(CommandRunner.getEntries());
         case 13075:
            return CommandRunner.getEntries().size();
         case 13076:
            CommandRunner.load((String) resolveObject(params[0]), (byte) 0);
            break;
         case 13077:
            CommandRunner.setCurrentKey((String) resolveObject(params[0]));
            break;
         case 13078:
            return storeObject(CommandRunner.takeExtra((String) resolveObject(params[0])));
         case 13079:
            return storeObject(this.host);
         case 13080:
            if (((Session) resolveObject(params[0])).vm.isSuspended())
               return 1;
            return 0;
         // Suspends this VM. Case 13082 or commandAction resumes it, with params[0] or with 1
         // respectively.
         case 13081:
            suspend();
            break;
         case 13082:
            resumeWithValue(params[0]);
            break;
         // Calls an export of the host with the boxed int params[1] and the object behind
         // params[2].
         case 13088:
            return ((Session) this.host).callExport((String) resolveObject(params[0]),
                  new Object[]{new Integer(params[1]), resolveObject(params[2])});
         case 13089:
            CommandRunner.deferByName((String) resolveObject(params[0]));
            break;
         case 13090:
            CommandRunner.deferEntry(params[0]);
            break;
         case 13091:
            return storeObject(CommandRunner.getTopVisible());
         // Calls the host export "GameNotify" of the named session with the code and data. An
         // unknown session name is ignored.
         case 13092:
         {
            String levelName = (String) resolveObject(params[0]);
            int code = params[1];
            Object data = resolveObject(params[2]);
            Session level;
            if ((level = CommandRunner.findEntry(levelName)) != null)
               level.callExport("GameNotify", new Object[]{new Integer(code), data});
            break;
         }
         // Same call as native 2818, with the arguments in the order session, function, args.
         case 13093:
         {
            Session level = CommandRunner.findEntry((String) resolveObject(params[0]));
            String function = (String) resolveObject(params[1]);
            int[] args = (int[]) resolveObject(params[2]);
            return level.vm.callExport(function, args);
         }
         // Timer cases from 13094 to 13108 pass ints straight to Timers. The register cases tie a
         // key to the host session.
         case 13094:
            Timers.enqueue(params[0], params[1], params[2] == 1);
            break;
         case 13095:
            return Timers.peekKey();
         case 13096:
            Timers.removeByKey(params[0]);
            break;
         case 13097:
            return Timers.peekArg();
         case 13104:
            Timers.register(params[0], (Session) this.host);
            break;
         case 13105:
            Timers.unregister(params[0], (Session) this.host);
            break;
         case 13106:
            Timers.unregisterFromAll((Session) this.host);
            break;
         case 13107:
            return ((Session) resolveObject(params[0])).getType();
         case 13108:
            Timers.setHeadArg(params[0]);
            break;
         // Cases 13312 and 13332 both return a handle to the resource bytes stored under the name.
         case 13312:
         {
            String name = (String) resolveObject(params[0]);
            return storeObject(AppContext.resources.getBytes(name));
         }
         case 13313:
            return storeObject(Storage.read((String) resolveObject(params[0]), (byte) 0));
         // Returns 1 when Storage.write reports success and 0 otherwise.
         case 13314:
         {
            String name = (String) resolveObject(params[0]);
            byte[] data = (byte[]) resolveObject(params[1]);
            if (Storage.write(name, data, (byte) 0))
               return 1;
            return 0;
         }
         case 13315:
            Storage.delete((String) resolveObject(params[0]));
            break;
         case 13316:
            return AppContext.media.load((byte) params[0], (String) resolveObject(params[1]), null);
         case 13317:
            if (AppContext.media.isReady(params[0]))
               return 1;
            return 0;
         // Prepares media id params[0] and then returns a handle to it.
         case 13318:
            AppContext.media.prepare(params[0]);
            return storeObject(AppContext.media.get(params[0]));
         case 13321:
            Sound.play((String) resolveObject(params[0]));
            break;
         case 13329:
            AppContext.resources.setCaching(params[0] == 1);
            break;
         case 13331:
         {
            ResourceManager resources = AppContext.resources;
            resources.imageCache.clear();
            resources.dataCache.clear();
            break;
         }
         case 13332:
            return storeObject(AppContext.resources.getBytes((String) resolveObject(params[0])));
         case 13333:
            Audio.preload((String) resolveObject(params[0]));
            break;
         // Plays from frame params[1] with count 0, speed -1 and no target, then activates the
         // animator.
         case 13334:
         {
            Drawable animator = (Drawable) resolveObject(params[0]);
            animator.play(params[1], 0, -1, null, null);
            animator.setActive(true);
            break;
         }
         // Sets the fixed task templates from an object array.
         case 13335:
         {
            Object[] items = (Object[]) resolveObject(params[0]);
            // The templates array is replaced as a whole. A non-Drawable element throws an
            // ArrayStoreException.
            GameConfig.fixedTasks = new Drawable[items.length];
            System.arraycopy(items, 0, GameConfig.fixedTasks, 0, items.length);
            break;
         }
         case 13336:
            return storeObject(GameConfig.fixedTasks[params[0]].getSprite());
         // Replaces the side task array with a new one of length params[0], full of nulls. Earlier
         // entries are dropped.
         case 13337:
            GameConfig.sideTasks = new Drawable[params[0]];
            break;
         case 13338:
            return storeObject(AppContext.resources.parse((Command2) resolveObject(params[0])));
         case 13339:
            ResourceManager.register((String) resolveObject(params[0]), (byte[]) resolveObject(params[1]));
            break;
         case 13344:
            GameConfig.sideTasks[params[0]] = (Drawable) resolveObject(params[1]);
            break;
         // Plays a copy, leaving the template in the slot unchanged. An empty slot throws
         // NullPointerException and a bad index throws ArrayIndexOutOfBoundsException.
         case 13345:
         {
            Drawable animator = GameConfig.sideTasks[params[0]].copy();
            animator.play(params[1], params[2], params[3], (Widget) resolveObject(params[4]), null);
            return storeObject(animator);
         }
         // Wraps the text to width params[1] in the shared font.
         case 13568:
            return storeObject(StringUtil.wrap((String) resolveObject(params[0]), params[1], FontUtils.font));
         case 13569:
            return ByteReader.distance(params[0], params[1], params[2], params[3]);
         case 13570:
            return FontUtils.drawWrappedText((Graphics) resolveObject(params[0]), (String) resolveObject(params[1]),
                  params[2], params[3], params[4], 0, params[5] == 1, params[6]);
         case 13571:
            return FontUtils.drawWrappedText((Graphics) resolveObject(params[0]), (String) resolveObject(params[1]),
                  params[2], params[3], params[4], params[5], true, params[6]);
         // Cases 13570 and 13571 draw wrapped text. Case 13572 passes a null Graphics and zero
         // geometry, and returns what drawWrappedText gives for the text alone.
         case 13572:
            return FontUtils.drawWrappedText(null, (String) resolveObject(params[0]), 0, 0, 0, 0, true, 0);
         case 13573:
            FontUtils.drawNestedRects((Graphics) resolveObject(params[0]), params[1], params[2], params[3], params[4],
                  (int[]) resolveObject(params[5]), params[6] == 1);
            break;
         case 13574:
            FontUtils.drawCorners((Graphics) resolveObject(params[0]), params[1], params[2], params[3], params[4],
                  (AnimatedSprite) resolveObject(params[5]), params[6], params[7]);
            break;
         case 13575:
            FontUtils.drawTileRow((Graphics) resolveObject(params[0]), params[1], params[2], params[3],
                  (AnimatedSprite) resolveObject(params[4]), params[5], params[6]);
            break;
         case 13576:
            FontUtils.drawTileColumn((Graphics) resolveObject(params[0]), params[1], params[2], params[3],
                  (AnimatedSprite) resolveObject(params[4]), params[5], params[6]);
            break;
         case 13577:
            FontUtils.drawTileGrid((Graphics) resolveObject(params[0]), params[1], params[2], params[3], params[4],
                  (AnimatedSprite) resolveObject(params[5]), params[6], params[7]);
            break;
         // Case 13584 splits on newlines. Case 13585 splits on the first character of params[1],
         // and an empty separator string throws.
         case 13584:
            return storeObject(StringUtil.split((String) resolveObject(params[0]), '\n'));
         case 13585:
            return storeObject(StringUtil.split((String) resolveObject(params[0]),
                  ((String) resolveObject(params[1])).charAt(0)));
         case 13586:
            FontUtils.drawBevelBox((Graphics) resolveObject(params[0]), params[1], params[2], params[3], params[4]);
            break;
         case 13587:
            return storeObject(StringUtil.split((String) resolveObject(params[0]), params[1], FontUtils.font,
                  false));
         // The text comes from toString, so an Integer in params[3] is drawn as its digits.
         case 13588:
         {
            String text = resolveObject(params[3]).toString();
            FontUtils.drawGlyphString((Graphics) resolveObject(params[0]), (AnimatedSprite) resolveObject(params[1]),
                  params[2], text, params[4], params[5], params[6], params[7]);
            break;
         }
         case 13589:
            return StringUtil.measureLines((String[]) resolveObject(params[0]), false);
         case 13590:
            return StringUtil.measureLines((String[]) resolveObject(params[0]), true);
         // Cases 13591 and 13592 return the int results of ByteReader.sine and ByteReader.cosine
         // for params[0].
         case 13591:
            return ByteReader.sine(params[0]);
         case 13592:
            return ByteReader.cosine(params[0]);
         case 13593:
            GameConfig.glyphSprite = (AnimatedSprite) resolveObject(params[0]);
            break;
         case 13594:
            FontUtils.drawNumber((Graphics) resolveObject(params[0]), params[1], params[2], params[3], params[4],
                  params[5] == 1);
            break;
         default:
            break;
         }
         return 0;
      }
      catch (Throwable thrown)
      {
         // Rethrows the caught Throwable unchanged, so checked exceptions from the stream and
         // encoding cases reach the caller without being declared.
         throw sneakyThrow(thrown);
      }
   }

   // insertion sort of a range, ordered by the script function with the given index
   private void sortRange(Vector vec, int start, int count, int compareFn)
   {
      Object value = null;
      // Only indices start to start+count-1 are sorted, and a count of 0 or 1 does nothing. For
      // example, [3, 1, 2] with a compare that returns a-b: value 1 is moved before 3, giving [1,
      // 3, 2]; then 2 is moved before 3 and stops at 1, giving [1, 2, 3].
      for (int i = start + 1; i < start + count; i++)
      {
         value = vec.elementAt(i);
         int j = i;
         while (j > start)
         {
            Object beforeVal = vec.elementAt(j - 1);
            // Both elements are stored as handles on each comparison, because the script function
            // takes handles, not objects.
            int valueHandle = storeObject(value);
            int beforeHandle = storeObject(beforeVal);
            int[] args = new int[2];
            args[0] = valueHandle;
            args[1] = beforeHandle;
            int order = callIndex(compareFn, args);
            // The loop stops on 0 as well as on positive results, so equal elements keep their
            // original order.
            if (order >= 0)
            {
               break;
            }
            vec.setElementAt(beforeVal, j);
            j--;
         }
         vec.setElementAt(value, j);
      }
   }

   /**
    * A null resolved object passes through as null. Only an object that is not a Graphics fails
    * the cast.
    */
   private Graphics getGraphics (int handle)
   {
      return (Graphics) this.resolveObject(handle);
   }

   /**
    * As with getGraphics, null passes through and any other type throws ClassCastException.
    */
   private String getStringArg (int handle)
   {
      return (String) this.resolveObject(handle);
   }

   /**
    * Runs for commands from both the Forms built by native 1792 and the alert from native 121.
    */
   public void commandAction(Command command, Displayable disp)
   {
      lastCommandLabel = command.getLabel();
      // Whatever screen was showing, the main screen returns as soon as any command is chosen.
      GameMidlet.display.setCurrent(AppContext.mainScreen);

      // A script suspended by native 13081 resumes with the value 1. If the script is not
      // suspended, only the label and the screen change.
      if (isSuspended())
      {
         resumeWithValue(1);
      }
   }

   /**
    * Shared by all sessions. A null key or value throws NullPointerException from the Hashtable.
    */
   public static void putVariable (String key, Object value)
   {
      variables.put(key, value);
   }

   /**
    * Returns null for an absent key.
    */
   public static Object getVariable (String key)
   {
      return variables.get(key);
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // Java's type erasure removes the cast at runtime, so the original throwable is thrown
      // unchanged. The RuntimeException return type exists only so that callers can write throw
      // sneakyThrow(...).
      throw (T) thrown;
   }
}
