/*
 * PropActor runs the base update and, when it succeeds, checks activation for class type 2. Its
 * update always returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PropActor extends Actor {

	public final boolean update() {
		boolean status = super.update();
		if (status) {
			int type = ActorTables.classIds[classID];
			switch (type) {
				case 2:
					checkActivate();
					break;
			}
		}
		return true;
	}

	public final byte[][] getFrameData() {
		return new byte[][] { defaultFrames, new byte[]{} };
	}

	public final void render(Graphics g) {
		super.render(g);
	}
}
