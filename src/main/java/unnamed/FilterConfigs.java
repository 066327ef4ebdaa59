/*
 * Holds one public static array whose positions pair thumbnails with filters, so inserting or
 * removing an entry shifts every later filter to another thumbnail. Every entry must parse in
 * filterMatrix, which throws on an unknown step name, and the empty entry gives the identity
 * matrix.
 */
package unnamed;

/**
 * The filters of the thumbnail grid, one config per thumbnail and in the thumbnails' order;
 * configs[0] is no filter. A config is a run of steps separated by ";" (saturation S,
 * scale R G B, rotate AXIS DEGREES, offset R G B), read by CameraRecordGLSurfaceView.
 */
public class FilterConfigs {

	/**
	 * Entries 1 to 31 are the base filters; 32 to 62 repeat them in order with offset 20 20 20
	 * appended, and 63 to 93 with saturation 0.6 appended. Steps compose: "saturation 0; scale 1.2
	 * 1 0.8" first greys a pixel, then turns grey 100 into red 120, green 100, blue 80, a warm
	 * tone. "offset 30 30 30; offset 20 20 20" adds 50 to each channel, about 0.2 in the shader,
	 * and "saturation 0; saturation 0.6" stays grey because saturation leaves greys unchanged.
	 */
	public static String[] configs = {
		"", "saturation 0", "saturation 0; scale 1.2 1 0.8",
		"saturation 0; scale 0.8 1 1.2", "saturation 0.5", "saturation 1.5",
		"saturation 2", "scale 1.2 1 0.9", "scale 0.9 1 1.2",
		"scale 1 1.2 1", "scale 1.2 0.9 1.2", "offset 30 30 30",
		"offset -30 -30 -30", "offset 40 0 0", "offset 0 30 0",
		"offset 0 0 40", "offset 30 20 0", "rotate 0 30",
		"rotate 0 -30", "rotate 1 30", "rotate 1 -30",
		"rotate 2 30", "rotate 2 -30", "rotate 2 90",
		"saturation 0.3; offset 20 10 0", "saturation 1.3; scale 1.1 1 0.9", "saturation 0.7; scale 0.9 1 1.1",
		"scale 1.3 1.3 1.3", "scale 0.8 0.8 0.8", "saturation 0; offset 40 20 0",
		"saturation 0; scale 1 1.1 1.3", "rotate 0 180", "saturation 0; offset 20 20 20",
		"saturation 0; scale 1.2 1 0.8; offset 20 20 20", "saturation 0; scale 0.8 1 1.2; offset 20 20 20", "saturation 0.5; offset 20 20 20",
		"saturation 1.5; offset 20 20 20", "saturation 2; offset 20 20 20", "scale 1.2 1 0.9; offset 20 20 20",
		"scale 0.9 1 1.2; offset 20 20 20", "scale 1 1.2 1; offset 20 20 20", "scale 1.2 0.9 1.2; offset 20 20 20",
		"offset 30 30 30; offset 20 20 20", "offset -30 -30 -30; offset 20 20 20", "offset 40 0 0; offset 20 20 20",
		"offset 0 30 0; offset 20 20 20", "offset 0 0 40; offset 20 20 20", "offset 30 20 0; offset 20 20 20",
		"rotate 0 30; offset 20 20 20", "rotate 0 -30; offset 20 20 20", "rotate 1 30; offset 20 20 20",
		"rotate 1 -30; offset 20 20 20", "rotate 2 30; offset 20 20 20", "rotate 2 -30; offset 20 20 20",
		"rotate 2 90; offset 20 20 20", "saturation 0.3; offset 20 10 0; offset 20 20 20", "saturation 1.3; scale 1.1 1 0.9; offset 20 20 20",
		"saturation 0.7; scale 0.9 1 1.1; offset 20 20 20", "scale 1.3 1.3 1.3; offset 20 20 20", "scale 0.8 0.8 0.8; offset 20 20 20",
		"saturation 0; offset 40 20 0; offset 20 20 20", "saturation 0; scale 1 1.1 1.3; offset 20 20 20", "rotate 0 180; offset 20 20 20",
		"saturation 0; saturation 0.6", "saturation 0; scale 1.2 1 0.8; saturation 0.6", "saturation 0; scale 0.8 1 1.2; saturation 0.6",
		"saturation 0.5; saturation 0.6", "saturation 1.5; saturation 0.6", "saturation 2; saturation 0.6",
		"scale 1.2 1 0.9; saturation 0.6", "scale 0.9 1 1.2; saturation 0.6", "scale 1 1.2 1; saturation 0.6",
		"scale 1.2 0.9 1.2; saturation 0.6", "offset 30 30 30; saturation 0.6", "offset -30 -30 -30; saturation 0.6",
		"offset 40 0 0; saturation 0.6", "offset 0 30 0; saturation 0.6", "offset 0 0 40; saturation 0.6",
		"offset 30 20 0; saturation 0.6", "rotate 0 30; saturation 0.6", "rotate 0 -30; saturation 0.6",
		"rotate 1 30; saturation 0.6", "rotate 1 -30; saturation 0.6", "rotate 2 30; saturation 0.6",
		"rotate 2 -30; saturation 0.6", "rotate 2 90; saturation 0.6", "saturation 0.3; offset 20 10 0; saturation 0.6",
		"saturation 1.3; scale 1.1 1 0.9; saturation 0.6", "saturation 0.7; scale 0.9 1 1.1; saturation 0.6", "scale 1.3 1.3 1.3; saturation 0.6",
		"scale 0.8 0.8 0.8; saturation 0.6", "saturation 0; offset 40 20 0; saturation 0.6", "saturation 0; scale 1 1.1 1.3; saturation 0.6",
		"rotate 0 180; saturation 0.6"
	};
}
