/* Stand-in for the game's end city pieces. */
package net.minecraft;

public class class_3342 {
	/** One end city template placed at a position with a rotation. */
	public static class class_3343 extends class_3443 {
		private final String templateName;
		private final class_3499 template;
		private final class_3492 placementData;
		private class_2338 pos;

		/** The game also takes overwrite to choose how blocks are placed, which is not rebuilt here. */
		public class_3343(class_3485 manager, String templateName, class_2338 pos, class_2470 rotation, boolean overwrite) {
			this.templateName = templateName;
			this.template = manager.template(templateName);
			this.placementData = new class_3492(rotation);
			this.pos = pos;
			this.box = template.box(pos, rotation);
		}

		public class_2338 method_41625() {
			return pos;
		}

		public class_3492 method_41626() {
			return placementData;
		}

		public class_3499 method_41624() {
			return template;
		}

		/** Read by the examples and tests; the game keeps it in a field. */
		public String templateName() {
			return templateName;
		}

		@Override
		public void method_14922(int x, int y, int z) {
			super.method_14922(x, y, z);
			pos = new class_2338(pos.x() + x, pos.y() + y, pos.z() + z);
		}
	}
}
