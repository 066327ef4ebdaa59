/*
 * Lists the media folder once when the screen is made and shows every entry in a three-column grid
 * of item_image cells. Names ending in .mp4 get their thumbnail from
 * CameraDemoActivity1.videoThumbnail; anything else is decoded as an image and reduced to a
 * centre-cropped 200x200 thumbnail.
 */
package banana.apps.perfectselficamera.applecamera;

import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

import unnamed.BaseActivity;
import unnamed.ImageSaver;

/** A grid of the saved photos and videos of the media folder. */
public class CustomGallaryView extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read only here, so files saved later show up only when the screen is made again.
		final File[] files = new File(ImageSaver.getMediaDir()).listFiles();
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell keeps its layout and only gets a new bitmap.
				if (convertView == null) {
					convertView = ViewGroup.inflate(parent.getContext(), R.layout.item_image, null);
				}
				String path = files[position].getPath();
				ImageView imageView = convertView.findViewById(R.id.img_thumb);
				imageView.setImageBitmap(path.endsWith(".mp4")
					? CameraDemoActivity1.videoThumbnail(path)
					: ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), 200, 200));
				return convertView;
			}

			@Override
			public int getCount() {
				return files.length;
			}

			@Override
			public Object getItem(int position) {
				return files[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		});
		setContentView(grid);
	}
}
