/* Stand-in for the game's structure template: only its size. */
package net.minecraft;

public record class_3499(class_2338 size) {
	/** The position that joins a child: pos turned by settings less otherPos turned by otherSettings. */
	public class_2338 method_15180(class_3492 settings, class_2338 pos, class_3492 otherSettings, class_2338 otherPos) {
		class_2338 at = pos.method_10070(settings.method_15113());
		class_2338 other = otherPos.method_10070(otherSettings.method_15113());
		return new class_2338(at.x() - other.x(), at.y() - other.y(), at.z() - other.z());
	}

	/** The size turned by the rotation, from the position. */
	class_3341 box(class_2338 pos, class_2470 rotation) {
		class_2338 far = new class_2338(size.x() - 1, size.y() - 1, size.z() - 1).method_10070(rotation);
		return new class_3341(pos.x() + Math.min(0, far.x()), pos.y() + Math.min(0, far.y()), pos.z() + Math.min(0, far.z()),
				pos.x() + Math.max(0, far.x()), pos.y() + Math.max(0, far.y()), pos.z() + Math.max(0, far.z()));
	}
}
