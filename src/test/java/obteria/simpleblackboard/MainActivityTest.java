package obteria.simpleblackboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private DrawView board;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        board = activity.findViewById(R.id.drawing);
        frame();
    }

    /** Draws the window, as the screen does after each event. */
    private void frame() {
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private int drawableId(int buttonId) {
        return shadowOf(((ImageButton) activity.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsBlackboardWithPaletteAndControls() {
        LinearLayout palette = activity.findViewById(R.id.paint_colors);
        assertEquals(11, palette.getChildCount());
        assertEquals("#ffffffff", palette.getChildAt(0).getTag());
        assertEquals(Color.parseColor("#ffff0000"), background(palette.getChildAt(1)));
        assertEquals(R.id.more_color_btn, palette.getChildAt(10).getId());
        assertEquals(Color.BLACK, board.getCanvasBitmap().getPixel(50, 50));
        assertEquals(Color.BLACK, background(activity.findViewById(R.id.root_layout)));
        assertEquals(R.drawable.xxsmall_blackboard, drawableId(R.id.xxsmall_brush_btn));
        assertEquals(1, activity.getSharedPreferences("simpleblackboard_pref", 0).getInt("launchCount", 0));
    }
}
