/*
 * Holds arrays of attribute resource ids in the shape Android uses for styleable arrays. Each
 * array belongs to one named view, and an attribute's position in its array is its index.
 */
package tv.dorvafen.mfstarter;

public final class Resources {

	public static final class Styleable {

		public static final int[] ButtonCompat = new int[] {
				2130771970, 2130771971 };
		public static final int[] ColorPickerView = new int[] {
				2130771972, 2130771973, 2130771974,
				2130771975, 2130771976,
				2130771977, 2130771978, 2130771979,
				2130771980 };
		public static final int[] DualControlLayout = new int[] {
				2130771981, 2130771982, 2130771983 };
		public static final int[] ProgressBarCompat = new int[] {
				2130771984, 2130771985 };
		public static final int[] SwitchCompat = new int[] { 2130771986 };
		public static final int[] TextViewWithLeading = new int[] { 2130771987 };
		public static final int[] ShapeLayout = new int[] { 2130771988 };
	}
}
