/*
 * Drives MainActivity under Robolectric the way a user would: clicks, synthetic touch strokes,
 * dialog answers, and direct calls to its permission and purchase callbacks. It then checks the
 * outcome in the board's bitmap pixels, view backgrounds and drawables, shared preferences,
 * started intents and log lines. Every action helper ends by calling frame(), which runs queued
 * main-looper work and draws the window, so an assertion right after a helper sees the settled,
 * drawn state. start() rebuilds the fields before each test, and tests that relaunch the activity
 * reassign them. Ads and rating prompts are counted through the log tags that InterstitialAd and
 * ReviewManager write.
 */
package obteria.simpleblackboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Background the activity gives the chosen brush-size or eraser button; tests compare button
     * backgrounds against this value, while unchosen buttons read as black.
     */
    private static final int SELECTED = -10461088;
    /**
     * Rebuilt by start() before every test, so no test sees another's strokes, dialogs or history.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DrawView board;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // window is laid out before frame() draws it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        board = activity.findViewById(R.id.drawing);
        frame();
    }

    /** Draws the window, as the screen does after each event. */
    private void frame() {
        // Runs the work posted to the main looper, which Robolectric otherwise leaves queued, so
        // the drawing and later checks see the effects of the last event.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // The bitmap is thrown away; the draw pass only matters for its effect on the views. A
        // window with zero width or height would make createBitmap throw, so this relies on
        // setup() having laid the window out.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        frame();
    }

    /**
     * Clicks the palette child at index; as startShowsBlackboardWithPaletteAndControls asserts, 0
     * is white, 1 is red and 10 is the more-colours button.
     */
    private void paint(int index) {
        ((LinearLayout) activity.findViewById(R.id.paint_colors)).getChildAt(index).performClick();
        frame();
    }

    /** A horizontal stroke from x 20 to 200. */
    private void stroke(float y) {
        // All three events carry time 0. A check at x 110 hits the point the move event passes
        // through, in the middle of the 20 to 200 line.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, y, 0));
        frame();
    }

    private int pixel(int x, int y) {
        // Reads the board's own canvas bitmap rather than the drawn window, so it shows what the
        // board holds: strokes, board colour and loaded pictures.
        return board.getCanvasBitmap().getPixel(x, y);
    }

    private static int background(View view) {
        // Only valid for views whose background is a plain ColorDrawable; any other background
        // makes the cast throw ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private int drawableId(View button) {
        // Identifies which image a button shows by the resource its drawable was created from,
        // which a plain Drawable does not expose.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private Dialog more() {
        tap(R.id.more_btn);
        // Relies on tap() having run frame(), so the dialog opened by the click is already the
        // latest one.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        // Unlike tap(), this does not call frame(); callers that need the result drawn call it
        // themselves, as boardTypeSwitchesToWhiteboardAndIsKept does.
        dialog.findViewById(id).performClick();
    }

    /** Picks the colour in the given row and column of the more_color dialog. */
    private void pickColor(int row, int col) {
        // The latest dialog must be the colour dialog, opened either by more_color_btn or by a
        // favourite colour button; its more_paint_colors holds one LinearLayout per row.
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.more_paint_colors);
        ((LinearLayout) rows.getChildAt(row)).getChildAt(col).performClick();
        frame();
    }

    private static String alertTitle() {
        // Throws NullPointerException if no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private void answer(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        frame();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the same file is reread by later activities in a test,
        // so values persist across relaunches.
        return activity.getSharedPreferences("simpleblackboard_pref", 0);
    }

    /** Hands the app a purchase of premium; state as the store writes it: 0 purchased, 4 pending. */
    private void purchase(int state) throws JSONException {
        // The Purchase constructor parses this JSON, which is why the method throws JSONException.
        // acknowledged false leaves acknowledgement to the activity.
        String json = "{\"productId\":\"" + MainActivity.SKU_PREMIUM + "\",\"purchaseToken\":\"token\","
                + "\"purchaseState\":" + state + ",\"acknowledged\":false}";
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Calls the activity's listener directly with an OK result, with no store connection
        // involved.
        activity.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, "signature")));
    }

    private static int adsShown() {
        // One log line is written per show() call, so the size counts the ads shown in this test.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void startShowsBlackboardWithPaletteAndControls() {
        LinearLayout palette = activity.findViewById(R.id.paint_colors);
        // Ten colour buttons followed by the more-colours button at index 10.
        assertEquals(11, palette.getChildCount());
        assertEquals("#ffffffff", palette.getChildAt(0).getTag());
        assertEquals(Color.parseColor("#ffff0000"), background(palette.getChildAt(1)));
        assertEquals(R.id.more_color_btn, palette.getChildAt(10).getId());
        assertEquals(Color.BLACK, pixel(50, 50));
        assertEquals(Color.BLACK, background(activity.findViewById(R.id.root_layout)));
        assertEquals(R.drawable.xxsmall_blackboard, drawableId(activity.findViewById(R.id.xxsmall_brush_btn)));
        // The first launch leaves launchCount at 1, so each launch adds one;
        // ratingIsRequestedOnTenthLaunchOnly depends on this.
        assertEquals(1, prefs().getInt("launchCount", 0));
    }

    @Test
    public void strokeLandsInPaintColour() {
        stroke(100);
        assertEquals(Color.WHITE, pixel(110, 100));
        // Fifty pixels below the stroke stays board-coloured, so the default stroke is narrower
        // than that.
        assertEquals(Color.BLACK, pixel(110, 150));
    }

    @Test
    public void brushSizeWidensStrokeAndPaintAndEraserKeepTheirOwnSize() {
        stroke(200);
        // Default brush: 10 pixels below a stroke at y 200 is untouched.
        assertEquals(Color.BLACK, pixel(110, 210));
        tap(R.id.large_brush_btn);
        stroke(100);
        // Large brush: 10 pixels below the stroke at y 100 is painted, so its half-width is at
        // least 10.
        assertEquals(Color.WHITE, pixel(110, 110));
        assertEquals(SELECTED, background(activity.findViewById(R.id.large_brush_btn)));
        assertEquals(Color.BLACK, background(activity.findViewById(R.id.xsmall_brush_btn)));

        // Picks xxsmall while erasing and then goes back to paint through the palette. The large
        // size returns for paint and xxsmall returns for the eraser, so each mode keeps its own
        // size.
        tap(R.id.erase_btn);
        tap(R.id.xxsmall_brush_btn);
        paint(1);
        assertEquals(SELECTED, background(activity.findViewById(R.id.large_brush_btn)));
        tap(R.id.erase_btn);
        assertEquals(SELECTED, background(activity.findViewById(R.id.xxsmall_brush_btn)));
    }

    @Test
    public void eraserPaintsBoardColour() {
        stroke(100);
        tap(R.id.erase_btn);
        assertEquals(SELECTED, background(activity.findViewById(R.id.erase_btn)));
        stroke(100);
        // Erasing over the white stroke on a blackboard paints the board colour, black, back in.
        assertEquals(Color.BLACK, pixel(110, 100));
    }

    @Test
    public void paletteButtonSetsPaintColourAndEndsEraser() {
        tap(R.id.erase_btn);
        paint(1);
        stroke(100);
        // A palette click while erasing switches back to paint in the clicked colour.
        assertEquals(Color.RED, pixel(110, 100));
        LinearLayout palette = activity.findViewById(R.id.paint_colors);
        // Only the chosen swatch shows the pressed drawable, and the erase button loses its
        // SELECTED background.
        assertEquals(R.drawable.paint_pressed_blackboard, drawableId(palette.getChildAt(1)));
        assertEquals(R.drawable.paint_blackboard, drawableId(palette.getChildAt(0)));
        assertEquals(Color.BLACK, background(activity.findViewById(R.id.erase_btn)));
    }

    @Test
    public void moreColoursDialogSetsPaintColour() {
        tap(R.id.more_color_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Row 1, column 2 of the dialog; the click both sets the colour and closes the dialog.
        pickColor(1, 2);
        assertFalse(dialog.isShowing());
        stroke(100);
        assertEquals(Color.parseColor("#ff000080"), pixel(110, 100));
    }

    @Test
    public void newDrawingClearsOnlyOnYes() {
        stroke(100);
        tap(R.id.new_btn);
        // No keeps the stroke; Yes clears it. The undo after clearing does not bring the stroke
        // back.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Color.WHITE, pixel(110, 100));
        tap(R.id.new_btn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.BLACK, pixel(110, 100));
        tap(R.id.undo_btn);
        assertEquals(Color.BLACK, pixel(110, 100));
    }

    @Test
    public void undoAndRedoStepThroughStrokes() {
        stroke(100);
        stroke(200);
        tap(R.id.undo_btn);
        // Undo removes only the last stroke, at y 200, and keeps the one at y 100; redo restores
        // it.
        assertEquals(Color.BLACK, pixel(110, 200));
        assertEquals(Color.WHITE, pixel(110, 100));
        tap(R.id.redo_btn);
        assertEquals(Color.WHITE, pixel(110, 200));
    }

    @Test
    public void undoKeepsOnlySixSnapshots() {
        // Strokes at y 30, 60, 90 up to 210; seven undos then leave the y 30 and 60 strokes while
        // y 90 is gone. That means only five undos took effect, stepping back through six states
        // (after strokes 7 down to 2), and the extra taps changed nothing.
        for (int i = 1; i <= 7; i++) {
            stroke(i * 30);
        }
        for (int i = 0; i < 7; i++) {
            tap(R.id.undo_btn);
        }
        assertEquals(Color.WHITE, pixel(110, 30));
        assertEquals(Color.WHITE, pixel(110, 60));
        assertEquals(Color.BLACK, pixel(110, 90));
    }

    @Test
    public void saveWritesBoardAsPngToGalleryThenShowsAd() {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Robolectric's content resolver gives the first insert into the external images table id
        // 1, so this stream receives the bytes the activity writes for the saved picture.
        shadowOf(activity.getContentResolver())
                .registerOutputStream(Uri.parse("content://media/external/images/media/1"), saved);
        stroke(100);
        tap(R.id.save_btn);
        // Saving asks for no storage permission; the answer to the confirm alert alone starts the
        // save.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        answer(DialogInterface.BUTTON_POSITIVE);

        Bitmap png = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The PNG holds the board's pixels: white where the stroke ran and black 50 pixels below
        // it.
        assertEquals(Color.WHITE, png.getPixel(110, 100));
        assertEquals(Color.BLACK, png.getPixel(110, 150));
        assertEquals("Pictures/Simple Blackboard", shadowOf(activity.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Exactly one ad follows a save.
        assertEquals(1, adsShown());
    }

    @Test
    public void refusedPermissionsShowAlerts() {
        int[] refused = {PackageManager.PERMISSION_DENIED};
        // 125 comes with the write permission and 124 with the read permission; a refusal of
        // either brings up the same storage alert.
        activity.onRequestPermissionsResult(125, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, refused);
        assertEquals("No permission to access storage", alertTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        activity.onRequestPermissionsResult(124, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, refused);
        assertEquals("No permission to access storage", alertTitle());
        // The second alert is still open, since nothing has answered it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void boardTypeSwitchesToWhiteboardAndIsKept() {
        click(more(), R.id.whiteboard_checkbox);
        frame();
        assertEquals(Color.WHITE, pixel(50, 50));
        // Besides turning the board white, the switch changes the root background and swaps the
        // brush icons to their whiteboard set.
        assertEquals(-2894893, background(activity.findViewById(R.id.root_layout)));
        assertEquals(R.drawable.large_whiteboard, drawableId(activity.findViewById(R.id.large_brush_btn)));
        assertFalse(prefs().getBoolean("IS_BLACKBOARD", true));

        // A fresh activity reads IS_BLACKBOARD from the shared preferences and starts as a
        // whiteboard. activity and board are reassigned so the helpers act on the new instance.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        board = activity.findViewById(R.id.drawing);
        frame();
        assertEquals(Color.WHITE, pixel(50, 50));
    }

    @Test
    public void favouriteColourNeedsPremiumAndIsKept() throws JSONException {
        click(more(), R.id.color3_button);
        // Without premium, a favourite colour button only brings up the purchase alert.
        assertEquals("Premium Purchase Required", alertTitle());

        purchase(0);
        click(more(), R.id.color3_button);
        // Once premium, the colour chosen at row 0, column 0 goes into palette slot 3
        // (color3_button) and into BOARD_COLOR3, and a new activity reads it back from there.
        pickColor(0, 0);
        LinearLayout palette = activity.findViewById(R.id.paint_colors);
        assertEquals("#ff800000", palette.getChildAt(3).getTag());
        assertEquals("#ff800000", prefs().getString("BOARD_COLOR3", null));

        palette = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.paint_colors);
        assertEquals("#ff800000", palette.getChildAt(3).getTag());
    }

    @Test
    public void loadedPhotoNeedsPremiumAndIsTurnedUprightIntoBoard() throws Exception {
        click(more(), R.id.load_pic_button);
        // Picking a picture is gated on premium the same way as favourite colours.
        assertEquals("Premium Purchase Required", alertTitle());

        purchase(0);
        click(more(), R.id.load_pic_button);
        // With premium, the activity first asks for read permission with code 124, and only the
        // granted result starts the ACTION_PICK picker.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(124, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        // A 40 by 20 red PNG, wider than it is tall, is written to the cache directory and
        // returned as the picked picture's file URI.
        Bitmap landscape = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        landscape.eraseColor(Color.RED);
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            landscape.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        frame();
        int middle = board.getHeight() / 2;
        // The centre of the board shows the picture while x 5 keeps the board colour, so the
        // picture does not span the board's full width.
        assertEquals(Color.RED, pixel(board.getWidth() / 2, middle));
        assertEquals(Color.BLACK, pixel(5, middle));
    }

    @Test
    public void sampleSizeHalvesWhileWiderThanScreen() {
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The asserts show the sample size keeps the decoded width at or above the screen width s.
        // For 2s−1, halving would give less than s, so the result is 1. For 4s, halving twice
        // gives exactly s, so the result is 4.
        options.outWidth = screen * 2 - 1;
        assertEquals(1, activity.calculateInSampleSize(options));
        options.outWidth = screen * 4;
        assertEquals(4, activity.calculateInSampleSize(options));
    }

    @Test
    public void purchaseUnlocksPremiumAndStopsAds() throws JSONException {
        Dialog dialog = more();
        Button purchaseButton = dialog.findViewById(R.id.remove_ads_button);
        assertEquals("Purchase Premium", purchaseButton.getText().toString());
        purchaseButton.performClick();
        // Clicking the purchase button closes the dialog.
        assertFalse(dialog.isShowing());

        purchase(4);
        // A pending purchase (state 4) does not grant premium; only a purchased one (state 0) sets
        // isPremium.
        assertFalse(prefs().getBoolean("isPremium", false));
        purchase(0);
        assertTrue(prefs().getBoolean("isPremium", false));
        assertEquals(View.GONE, more().findViewById(R.id.remove_ads_button).getVisibility());
        // Two resumes would normally show one ad, as adShowsOnEveryOtherResumeAndReloads shows;
        // with premium they show none.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(0, adsShown());
    }

    @Test
    public void rateHelpPolicyAndCancel() {
        click(more(), R.id.rate_app_button);
        // Rate and policy each start a view intent at their web address, help opens an alert
        // titled Help, and cancel closes the dialog.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=obteria.simpleblackboard", rate.getDataString());
        click(more(), R.id.policy_button);
        assertEquals("http://policy.example/PolicyFiles/policy_simple_blackboard.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
        click(more(), R.id.help_button);
        assertEquals("Help", alertTitle());
        Dialog dialog = more();
        click(dialog, R.id.cancel_button);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void adShowsOnEveryOtherResumeAndReloads() {
        assertEquals(0, adsShown());
        // Resumes alternate between showing an ad and not, starting with the first resume after
        // launch. Each show is followed by a new ad being ready for the next time.
        controller.pause().resume();
        assertEquals(1, adsShown());
        controller.pause().resume();
        assertEquals(1, adsShown());
        controller.pause().resume();
        assertEquals(2, adsShown());
    }

    @Test
    public void ratingIsRequestedOnTenthLaunchOnly() {
        // Tracing the count: 8 becomes 9 on the next launch with no prompt, then 10 with one
        // prompt and hasAskedRating set. Resetting to 9 reaches 10 again, but no second prompt
        // follows because the flag is set.
        prefs().edit().putInt("launchCount", 8).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, ShadowLog.getLogsForTag("ReviewManager").size());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowLog.getLogsForTag("ReviewManager").size());
        assertTrue(prefs().getBoolean("hasAskedRating", false));
        prefs().edit().putInt("launchCount", 9).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowLog.getLogsForTag("ReviewManager").size());
    }
}
