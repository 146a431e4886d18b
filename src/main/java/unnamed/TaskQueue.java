package unnamed;

import java.util.Vector;

/**
 * Queue of commands, processed once per call to processQueue.
 * 
 */
public final class TaskQueue {
	public TaskQueue() {
	}

	public static Vector queue = new Vector();

	public static Command2 current = null;

	public static void enqueue(Command2 command) {
		queue.addElement(command);
	}

	public static void processQueue() {
		int i, n;

		// The count is taken once, so commands enqueued while this pass runs wait for the next
		// call instead of being handled in the same pass.
		n = queue.size();
		for (i = 0; i < n; i++) {
			Command2 command = (Command2) queue.elementAt(0);
			queue.removeElementAt(0);

			try {
				if (command.type == 103) {
					// The first argument is skipped, the second one is the time
					command.readInt();
					Clock.setTime(command.readInt());
				} else if (command.type == 101) {
					// Handed over to the resource loader thread
					ResourceLoader.mainQueue.addElement(command);
				} else {
					// Let the game see the command first
					GameMidlet.instance.onEvent(command);

					// current names the running command only while it runs and is reset in finally
					// even if the runner throws.
					try {
						current = command;
						if (!command.handled) {
							CommandRunner.dispatchMessage(command);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						current = null;
					}
				}
			} catch (Exception ex) {
				// A failing command is logged and dropped so the remaining commands in this pass
				// still run.
				ex.printStackTrace();
			}
		}
	}
}
