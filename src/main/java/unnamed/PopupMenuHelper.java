package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

public class PopupMenuHelper extends PopupMenu {

	public interface PopupMenuItemListener extends PopupMenu.OnMenuItemClickListener {
	}

	public PopupMenuHelper(Context context, View anchor) {
		super(context, anchor);
	}
}
