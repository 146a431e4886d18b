package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Session
{
    public CommandDispatcher vm;
    public String name;
    public boolean loaded;

    public Integer id;
    public boolean disposed;
    protected byte type = 0;
	
    public Hashtable widgets = new Hashtable();
    public Vector items = new Vector();
	
    public Vector events = new Vector();
    private Vector currentList = null;

    boolean active = false;
    boolean visible = true;
    boolean detached;
    // a flag scripts set on their own session and read on any (natives 13063, 13064)
    boolean paused;
	
    // preallocated argument buffers
    private int[] singleArg = new int[1]; // used for per-widget handler calls
	
	private int argBuffer[] = new int[4]; // used by dispatch() for queued events

    /**
     * Type 1 starts active and type 2 starts hidden and detached; shouldRun only ever returns true
     * for type 1 sessions.
     */
    public Session(String name, byte[] code, byte type) throws IOException
    {
        this.name = name;
        this.type = type;
        
		if (type == 1) active = true;
		else if(type == 2) { visible = false; detached = true; }

        // The VM is created before registration and loading, so registerModule and load always see
        // the VM this session owns.
        vm = GameMidlet.instance.createVm(this);
        
		if(type == 2)
		{
			vm.name = name;
			EtfVm.registerModule(vm);
		}
        
        // The flag is set before load and init run, so script code run during init already sees
        // the session as loaded.
        loaded = true;
        vm.load(code);
		vm.linkModules();
    }

    /**
     * Returns the script type passed to the constructor.
     */
    public final byte getType()
    {
        return type;
    }

    /**
     * Sets the visible flag; while the session counts as running, the
     * visible counter of the command runner follows it.
     */
    public final void setVisible(boolean visible)
    {
        if (visible != this.visible)
        {
			this.visible = visible;
			if(shouldRun(true))
			{
				if(visible) CommandRunner.activeCount++;
				else CommandRunner.activeCount--;
			}
        }
    }

    /**
     * Returns the session's name.
     */
    public final String toString()
    {
        return name;
    }

    /**
     * Used only for type 1 sessions: it runs phase 1 on every animating group, newest first, then
     * runs the VM's own phase 1. It does nothing once disposed.
     */
    final void update()
    {
        if (disposed)
            return;

        if (vm != null)
        {
			if(type == 1)
			{
				int i;
				Group g;
				int start;
				if(items != null)
				{
					if(items.size() > 0)
					{
						if((start = findStart(1)) != -1)
						{
							for (i = items.size() - 1; i >= start; i--)
							{
								g = (Group)items.elementAt(i);
								if(g.accepts())
								{
									// selectList must run before dispatch, because dispatch reads
									// currentList and clears it when it is done.
									selectList(g, 1);
									dispatch(1);
									// A group still not done after its handlers ran is forced to
									// finish here, so it is left in a done state before the next
									// update.
									if(!g.isValid()) g.reset();
								}
							}
						}
					}
				}
			}
            vm.run(1); 
        }
    }

    /**
     * Only type 1 counts. It runs while attached, or, with ignoreFlags, while active even if
     * detached.
     */
    public final boolean shouldRun(boolean ignoreFlags)
    {
        if((type == 1) && (!detached || (ignoreFlags && active))) return true;
        else return false;
    }

    /**
     * Integer arguments are passed by value and any other object is stored in the VM and passed by
     * its handle. Returns -1 when the VM has already been closed.
     */
    public final int callExport(String name, Object args[])
    {
        if(vm != null)
        {
        	int res;
    		// Locking on the VM keeps argument storing and the export call from interleaving with
    		// another thread using the same VM.
    		synchronized(vm)
    		{
    			int i, largs[] = new int[args.length];
                for(i = 0 ; i < args.length ; i++)
                {
					if(args[i] instanceof Integer) largs[i] = ((Integer)args[i]).intValue();
        			else largs[i] = EtfVm.storeObject(args[i]);
        		}
    			res = vm.callExport(name, largs);
        	}
    		return res;
        }
        else return -1;
    }

    public final void close()
    {
        if (vm != null)
        {
            if(type == 1)
            {
				int start;
                if(items != null)
                {
                    if(items.size() > 0)
                    {
                        if((start = findStart(5)) != -1)
                        {
							// This loop only ends because detachGroup removes the group from
							// items. If it stops doing so, or the first element is null, the loop
							// never ends.
							while(items.size() > 0)
							{
                                Group g = (Group)items.elementAt(0);
                                if(g != null) GameContext.getInstance().detachWidget(this, g);
							}
                        }
                    }
                }
                vm.run(5);
				// The collections are replaced with new ones rather than cleared, so no reference
				// held elsewhere sees them change.
				items = new Vector();
				events = new Vector();
				currentList = null;
				widgets = new Hashtable();
            }
            else if (type != 2)
            {
                vm.run(5);
            }
            vm.reset();
            vm = null;

            // unregister the running command
            CommandRunner.unregister(this.id);

            // notify that the script was unloaded
            Timers.enqueue(1, EtfVm.allocObject(null, this.name), true);
        }
    }

    // The natives 16384-20479 that CommandDispatcher leaves to its host: this game's sessions
    // define none of them, so each yields 0 like any unknown native
    public final int handleNative(short id, int[] params)
    {
        return 0;
    }

    public final void addEvent(Slot event)
    {
        if (type != 1)
            return;
		if (event == null) return;

        events.addElement(event);
    }

	/**
	 * Returns -1 for an empty list or an unknown phase, otherwise the lowest index to visit.
	 * Phases 2 and 5 start at 0. Phases 1, 3 and 4 start at the last group that is both animating
	 * and static when the phase is 3, and at 0 in every other case.
	 */
	final int findStart(int phase)
	{
		int startIdx;
		int i;
		Group g;
		
		if(items.size() <= 0) return -1;
		switch(phase)
		{
			case 1:
			case 3:
			case 4:
				// in phase 3, start at the last group that is animating and static
				startIdx = 0;
				for (i = items.size() - 1; i >= 0; i--)
				{
					g = (Group)items.elementAt(i);
					if (g.accepts() && phase == 3 && g.isStopper()) break;
				}
				if (i < 0) i = 0; // no such group: start at the first one
				startIdx = i;
				break;
			case 2:
			case 5:
				startIdx = 0;
				break;
			default:
				startIdx = -1;
				break;
		}
		return startIdx;
	}

	// selects the group's list for the given phase, clearing it once
	final void selectList(Group g, int phase)
	{
        switch (phase)
        {
			case 1:
				if (!g.tickWidgetsCollected)
				{
					g.tickWidgets.removeAllElements();
					g.collectTickWidgets(g);
					g.tickWidgetsCollected = true;
				}
                break;
			case 2:
				if (!g.messageWidgetsCollected)
				{
					g.messageWidgets.removeAllElements();
					g.collectMessageWidgets(g);
					g.messageWidgetsCollected = true;
				}
                break;
			case 4:
				if (!g.paintWidgetsCollected)
				{
					g.paintWidgets.removeAllElements();
					g.collectPaintWidgets(g);
					g.paintWidgetsCollected = true;
				}
                break;
            case 5:
				if (!g.detachWidgetsCollected)
				{
					g.detachWidgets.removeAllElements();
					g.collectDetachWidgets(g);
					g.detachWidgetsCollected = true;
				}
                break;
            default:
                break;
        }
		
		Vector v = null;

        switch (phase)
        {
			case 1: v = g.tickWidgets;
				break;
			case 2: v = g.messageWidgets;
				break;
			case 4: v = g.paintWidgets;
				break;
			case 5: v = g.detachWidgets;
				break;
            default:
                break;
        }
		currentList = v;
	}

	/**
	 * Phase 3 drains the queued events. Phases 1, 2, 4 and 5 call the handler attribute of every
	 * widget in currentList, and any other phase returns without doing anything.
	 */
	final void dispatch(int phase)
	{
		Widget2 w;
		int r;
		int m;
		Widget2 parent;
		Slot evt;
		Graphics graphics = null;
		
		if(disposed) return;

        if (phase == 3) // dispatch queued events
        {
			evt = pollEvent();
			while(evt != null)
			{
				switch(evt.getKind())
				{
					case 9:
					case 11:
					{
						PointerEvent f = (PointerEvent)evt;
						w = f.getWidget();
						if(w != null)
						{
							// Layout of the argument buffer: [0] is the handle built from the
							// widget's attributes, [1] is the event kind, [2] is the key index and [3] the height.
							// The handle is released after every call.
							argBuffer[1] = f.getKind();
							argBuffer[2] = f.getKeyIndex();
							argBuffer[3] = f.getHeight();
							r = 0;
							if((r == 0) && (w.state[38] > 0))
							{
								argBuffer[0] = EtfVm.allocObject(vm, w.state);
								r = vm.callIndex(w.state[38], argBuffer);
								vm.release(argBuffer[0]);
								argBuffer[0] = 0;
							}
							
							// event bubbling until a handler returns non-zero
							parent = w.getParent();
							// Bubbling stops at the first handler that returns non-zero, or when
							// there are no more parents.
							while(parent != null && r == 0)
							{
								if((r == 0) && (parent.state[38] > 0))
								{
									argBuffer[0] = EtfVm.allocObject(vm, parent.state);
									r = vm.callIndex(parent.state[38], argBuffer);
									vm.release(argBuffer[0]);
									argBuffer[0] = 0;
								}
								parent = parent.getParent();
							}
							
							// unhandled kind 9: trigger the target widget chosen by the key index
							if((r == 0) && (argBuffer[1] == 9))
							{
								// Only key indices 0 to 3 select a target, taken from attributes 34
								// to 37. Any other value triggers nothing.
								switch(argBuffer[2])
								{
									case(0):
										Widget2 child = GameContext.findWidget(this, w.state[34]);
										if(child != null) child.requestFocus();
										break;
									case(1):
										child = GameContext.findWidget(this, w.state[35]);
										if(child != null) child.requestFocus();
										break;
									case(2):
										child = GameContext.findWidget(this, w.state[36]);
										if(child != null) child.requestFocus();
										break;
									case(3):
										child = GameContext.findWidget(this, w.state[37]);
										if(child != null) child.requestFocus();
										break;
								}
							}
						}
						break;
					}
					case 144:
					case 160:
					case 192:
					case 240:
					{
						FramedWidget p = (FramedWidget)evt;
						w = p.getWidget();
						if(w != null)
						{
							argBuffer[1] = p.getKind();
							argBuffer[2] = p.position.x;
							argBuffer[3] = p.position.y;
							r = 0;
							if((r == 0) && (w.state[39] > 0))
							{
								argBuffer[0] = EtfVm.allocObject(vm, w.state);
								r = vm.callIndex(w.state[39], argBuffer);
								vm.release(argBuffer[0]);
								argBuffer[0] = 0;
							}
							
							// event bubbling until a handler returns non-zero
							parent = w.getParent();
							while(parent != null && r == 0)
							{
								if((r == 0) && (parent.state[39] > 0))
								{
									argBuffer[0] = EtfVm.allocObject(vm, parent.state);
									r = vm.callIndex(parent.state[39], argBuffer);
									vm.release(argBuffer[0]);
									argBuffer[0] = 0;
								}
								parent = parent.getParent();
							}
						}
						break;
					}
					case 2304:
					case 2560:
					{
						EffectEvent s = (EffectEvent)evt;
						w = s.getWidget();
						// Unlike the pointer cases above, the widget is not checked for null here,
						// so a null widget throws.
						m = w.state[40];
						if(m > 0)
						{
							argBuffer[0] = EtfVm.allocObject(vm, w.state);
							argBuffer[1] = s.getKind();
							vm.callIndex(m, argBuffer);
							vm.release(argBuffer[0]);
						}
						break;
					}
					case 589824:
					{
						Marker mk = (Marker)evt;
						w = mk.getWidget();
	                  	m = w.state[41];
						if(m > 0)
						{
							argBuffer[0] = EtfVm.allocObject(vm, w.state);
                            int nullHandle = EtfVm.allocObject(vm, null);
							argBuffer[1] = mk.getKind();
							argBuffer[2] = nullHandle;
							vm.callIndex(m, argBuffer);
							vm.release(argBuffer[0]);
							vm.release(argBuffer[2]);
						}
						break;
					}
					default:
						break;
				}
				evt = pollEvent();
			}
        }
		else
		{
			// handler attribute for the phase
			switch (phase)
			{
				case 1:
					m = 29;
					break;
				case 2:
					m = 32;
					break;
				case 4:
					m = 31;
					break;
				case 5:
					m = 33;
					break;
				default:
					return;
			}

			GroupElement clipParent = null;
			// The size is read once, so widgets added to the list during handler calls are not
			// visited in this pass.
			int size = currentList.size();
			Vector v = currentList;
			
			int oldX = 0;
			int oldY = 0;
			int oldWidth = 0;
			int oldHeight = 0;
			
			// The original clip is saved so it can be restored after each parentless widget and
			// once more when the loop ends.
			if (phase == 4)
			{
				graphics = GameContext.getInstance().getGraphics();
				oldX = graphics.getClipX();
				oldY = graphics.getClipY();
				oldWidth = graphics.getClipWidth();
				oldHeight = graphics.getClipHeight();
			}
			
			new Profiler();
			
			for (int k = 0; k < size ; k++)
			{
				w = (Widget2)v.elementAt(k);

				if(phase == 4)
				{
					// The clip is recomputed only when the parent changes, so siblings in a row
					// share a single setClip call.
					if (w.getParent() != clipParent)
					{
						clipParent = w.getParent();
						if(clipParent == null) graphics.setClip(oldX, oldY, oldWidth, oldHeight);
						else
						{
							clipParent.fillAbsoluteBounds(Widget2.scratchRect);
							graphics.setClip(Widget2.scratchRect.left, Widget2.scratchRect.top, Widget2.scratchRect.width, Widget2.scratchRect.height);
						}
					}
				}

				// A value of -1 means the widget has no script handler. Only in phase 4 does it
				// then draw itself.
				if (w.state[m] != -1)
				{
					singleArg[0] = EtfVm.allocObject(this.vm, w.state);
					this.vm.callIndex(w.state[m], this.singleArg);
					this.vm.release(this.singleArg[0]);
				}
				else if (phase == 4)
				{
					// no script handler: draw the widget itself
					w.paint(GameContext.getInstance().getGraphics());
				}
			}

			if(phase == 4) graphics.setClip(oldX, oldY, oldWidth, oldHeight);
			currentList = null;
		}
    }

    public final void handleInput(Command2 command)
    {
        if (type == 2 || disposed)
            return;

        // The command is acknowledged before phase 2 runs, and the groups are skipped if the
        // script consumed it.
        command.rewind();

        vm.run(2); 

        if(command.handled) return;

        if(items != null)
        {
            if(items.size() > 0)
            {
				int i;
				int start;
				Group g;
				if((start = findStart(2)) != -1)
				{
					for (i = items.size() - 1; i >= start; i--)
					{
						g = (Group)items.elementAt(i);
						selectList(g, 2);
						dispatch(2);
					}
				}
			}
		}
    }
	
	/**
	 * Returns the oldest queued event (FIFO order), or null when the queue is empty.
	 */
	final Slot pollEvent()
	{
		Slot event = null;
		
		if(events.size() > 0) // get the oldest entry
		{
			event = (Slot)events.elementAt(0);
			events.removeElementAt(0);
		}
		return event;
	}
}
