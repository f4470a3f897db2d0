/*
 * Keeps key state as bitmasks that updateKeys refreshes once per frame, reading either the queue
 * that pushKey fills or, while active, a scripted sequence from loadSequence. By comparing this
 * frame's mask with the last, it works out which keys were newly pressed and which were pressed
 * twice in quick succession. The query methods only read these masks. mapKeyCode converts device
 * key codes, and keyToMask converts script key numbers, into the same masks.
 */
package unnamed;

import java.util.Vector;

public final class Input {
	public static int heldKeys;
	public static int pressedKeys;
	public static int repeatedKeys;
	public static int lastPressed;
	public static int pressFrames;
	public static int emptyKey = 0;
	/**
	 * One slot of this ring buffer always stays free to tell full from empty, so at most five
	 * entries wait.
	 */
	private static int[] keyQueue = new int[6];
	private static int queueTail = 0;
	private static int queueHead = 0;
	public static Vector sequence = new Vector();
	public static boolean sequenceActive;

	public static final void reset() {
		GameCanvas.lastKeyCode = 0;
		pressedKeys = repeatedKeys = lastPressed = pressFrames = heldKeys = 0;
		emptyKey = 0;

		for(int i = 0; i < 6; ++i) {
			keyQueue[i] = 0;
		}

		queueHead = queueTail = 0;
	}

	public static final boolean pushKey(int keys) {
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		} else {
			keyQueue[queueTail] = keys;
			queueTail = (queueTail + 1) % 6;
			return true;
		}
	}

	public static final int pollKey() {
		if (queueTail == queueHead) {
			// With nothing queued the frame reads emptyKey, so held keys drop to it.
			return emptyKey;
		} else {
			int keys = keyQueue[queueHead];
			queueHead = (queueHead + 1) % 6;
			return keys;
		}
	}

	/**
	 * Numbers 0 to 9 give the masks that mapKeyCode gives for '0' to '9', and 10 and 11 match '*'
	 * and '#'. Any other number gives -1.
	 */
	public static final int keyToMask(int key) {
		switch(key) {
		case 0:
			return 16;
		case 1:
			return 32;
		case 2:
			return 1;
		case 3:
			return 64;
		case 4:
			return 4;
		case 5:
			return 16384;
		case 6:
			return 8;
		case 7:
			return 256;
		case 8:
			return 2;
		case 9:
			return 512;
		case 10:
			return 1024;
		case 11:
			return 2048;
		default:
			return -1;
		}
	}

	// Each entry is four values: key, release mode, hold frames, repeat count
	public static final void loadSequence(int[] entries) {
		sequenceActive = true;

		for(int i = 0; i < entries.length; ++i) {
			sequence.addElement(String.valueOf(entries[i]));
		}

	}

	public static final void updateKeys() {
		int keys;
		if(sequenceActive) {
			if(sequence.size() == 0) {
				sequenceActive = false;
				if(GameCanvas.lastSceneId == 16) {
					GameCanvas.setScene(GameCanvas.lastSceneId);
				}

				return;
			}

			// Hold frames count down once per call, and a negative count keeps the key held.
			int holdFrames = Integer.parseInt(((String)sequence.elementAt(2)));
			int releaseMode = Integer.parseInt(((String)sequence.elementAt(1)));
			int repeats = Integer.parseInt(((String)sequence.elementAt(3)));
			keys = keyToMask(Integer.parseInt((String)sequence.elementAt(0)));
			int mask;
			keys = mask = keys;
			// Release mode 2 drops the key from the held mask, so it registers as newly pressed
			// again.
			if(releaseMode == 2) {
				heldKeys &= ~mask;
			}

			if(holdFrames == 0) {
				keys &= ~mask;
				// While the last value is positive, each call runs reset and counts it down,
				// returning before the press logic.
				if(repeats > 0) {
					reset();
					--repeats;
					sequence.removeElementAt(3);
					sequence.insertElementAt(String.valueOf(repeats), 3);
					return;
				}

				sequence.removeElementAt(3);
				sequence.removeElementAt(2);
				sequence.removeElementAt(1);
				sequence.removeElementAt(0);
			} else if(holdFrames > 0) {
				--holdFrames;
				sequence.removeElementAt(2);
				sequence.insertElementAt(String.valueOf(holdFrames), 2);
			}
			pressedKeys = ~heldKeys & keys;
			heldKeys = keys;
		} else {
			keys = pollKey();
			pressedKeys = ~heldKeys & keys;
			heldKeys = keys;
		}
		++pressFrames;
		if(pressedKeys != 0) {
			// The same keys pressed again within four frames count as repeated. Clearing
			// lastPressed makes a third press start over.
			if(lastPressed != 0 && pressFrames < 4 && lastPressed == pressedKeys) {
				repeatedKeys = pressedKeys;
				lastPressed = 0;
			} else {
				pressFrames = 0;
				repeatedKeys = 0;
				lastPressed = pressedKeys;
			}
		} else if(repeatedKeys != 0) {
			repeatedKeys = 0;
			return;
		}

	}

	public static final boolean isHeld(int mask) {
		return (heldKeys & mask) != 0;
	}

	public static final boolean noKeyHeld() {
		return heldKeys == 0;
	}

	public static final boolean isAnyPressed() {
		return pressedKeys != 0;
	}

	public static final boolean isRepeated(int mask) {
		return (repeatedKeys & mask) != 0;
	}

	public static final boolean isPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}

	public static final int mapKeyCode(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		switch(keyCode) {
		case -1:
			return 32768;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 4;
		case 4:
			return 8;
		case 5:
			return 16384;
		case 6:
			return 4096;
		case 7:
			return 8192;
		case 35:
			return 2048;
		case 42:
			return 1024;
		case 48:
			return 16;
		case 49:
			return 32;
		case 50:
			return 1;
		case 51:
			return 64;
		case 52:
			return 4;
		case 53:
			return 16384;
		case 54:
			return 8;
		case 55:
			return 256;
		case 56:
			return 2;
		case 57:
			return 512;
		default:
			return 0;
		}
	}
}
