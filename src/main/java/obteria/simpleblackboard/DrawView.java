/*
 * A touch-drawing board view for chalk-style sketches. The view keeps one backing bitmap, sized
 * once on the first size change, and a live path. Touch events grow the path, and lifting the
 * finger paints it into the bitmap and records a snapshot. Up to six snapshots are kept for undo
 * and redo. Setting a board colour or starting anew only raises a flag; the next onDraw clears the
 * bitmap and resets history, so onSizeChanged must run before any draw, stroke or load.
 */
package obteria.simpleblackboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawView extends View {

    private Path drawPath;
    private Paint drawPaint;
    private Paint canvasPaint;
    private int paintColor, boardColor;
    private Canvas drawCanvas;
    private Bitmap canvasBitmap;
    /**
     * Stroke width in pixels, converted from dp; for example, 10 dp at density 2 gives 20 px.
     */
    private float brushSize;

    /**
     * Bitmap snapshots, capped at UNDO_NUM entries, oldest first.
     */
    private ArrayList<Bitmap> preBitmapArray;
    /**
     * Snapshot positions in the order they were reached, by strokes, undo or redo; a new stroke
     * rebuilds preBitmapArray from this order.
     */
    private ArrayList<Integer> preBitmapIndexArray;
    private static final int UNDO_NUM = 6;
    /**
     * Position in preBitmapArray of the snapshot matching the current canvas.
     */
    private int canvasBitmapIndex;
    /**
     * isDrawingStart defers clearing to onDraw; isStart makes onSizeChanged build the bitmap only
     * once.
     */
    private boolean isDrawingStart, isStart;
    private int canvasW, canvasH ;

    public DrawView(Context context, AttributeSet attrs){
        super(context, attrs);
        setupDrawing();
    }

    // setup canvas
    private void setupDrawing(){
        isStart = true;
        isDrawingStart = true;

        boardColor = Color.BLACK;
        paintColor = Color.WHITE;

        // Initial width comes from an integer resource read as dp and converted to pixels.
        brushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.xsmall_size), getResources().getDisplayMetrics());

        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);

        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    public void setBoardColor(int col){
        boardColor = col;

        // Only flags the change: the next onDraw fills the whole bitmap with the new colour, which
        // erases the drawing and its history.
        isDrawingStart = true;
        invalidate();
    }

    public void setBrushSize(float newSize){
        //update size
        brushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newSize, getResources().getDisplayMetrics());
        drawPaint.setStrokeWidth(brushSize);
    }


    public void setColor(String newColor){
        //set color
        invalidate();
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // an unknown name.
        paintColor = Color.parseColor(newColor);
        drawPaint.setColor(paintColor);
    }

    public Bitmap getCanvasBitmap() {
        // Hands out the live backing bitmap itself, so later strokes still change what the caller
        // holds.
        return canvasBitmap;
    }

    public void startNew(){
        //set canvas for new drawing
        isDrawingStart = true;

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Later size changes keep the first bitmap and canvasW/canvasH, so the drawing survives
        // them unscaled.
        if (isStart) {
            //create the backing bitmap and canvas once
            canvasW = w;
            canvasH = h;
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(canvasBitmap);
            drawCanvas.drawColor(boardColor);

            isStart = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs the deferred clear asked for by setBoardColor or startNew before the bitmap is
        // shown.
        if (isDrawingStart) {
            initializeDrawing();
        }

        //draw view
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        // The unfinished stroke is drawn over the bitmap each frame until ACTION_UP commits it.
        canvas.drawPath(drawPath, drawPaint);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        //respond to touch interaction
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawPath.lineTo(touchX, touchY);
                // Commits the stroke into the bitmap, then resets the path so it is not drawn
                // twice.
                drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.reset();

                // Does nothing until the first onDraw has created the history lists.
                updateBitmapHistory();
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are not consumed and cause no redraw.
                return false;
        }
        //redraw
        invalidate();
        return true;
    }

    public void initializeDrawing() {
        drawCanvas.drawColor(boardColor);
        initializeImageHistory();
        isDrawingStart = false;
        invalidate();
    }

    public void undoDraw() {
        // Position 0 is the oldest snapshot, so undo stops there.
        if (canvasBitmapIndex > 0) {
            canvasBitmapIndex--;
            drawCanvas.drawBitmap(preBitmapArray.get(canvasBitmapIndex), 0, 0, canvasPaint);

            // The visit list holds at most UNDO_NUM entries; when full, its oldest entry is
            // dropped by shifting left and the new position goes last.
            if (preBitmapIndexArray.size() < UNDO_NUM) {
                preBitmapIndexArray.add(canvasBitmapIndex);
            } else /* always <= N */ {
                //shift items
                for (int index = 0;  index < (preBitmapIndexArray.size() - 1); index++) {
                    preBitmapIndexArray.set(index, preBitmapIndexArray.get(index + 1));
                }
                //update last item
                preBitmapIndexArray.set(preBitmapIndexArray.size() - 1, canvasBitmapIndex);
            }
        }

        invalidate();

    }

    public void redoDraw(){
        // Redo needs a newer snapshot after the current position.
        if (canvasBitmapIndex < (preBitmapArray.size() - 1)) {
            canvasBitmapIndex++;
            drawCanvas.drawBitmap(preBitmapArray.get(canvasBitmapIndex), 0, 0, canvasPaint);

            if (preBitmapIndexArray.size() < UNDO_NUM) {
                preBitmapIndexArray.add(canvasBitmapIndex);
            } else /* always <= N*/ {
                //shift items
                for (int index = 0;  index < (preBitmapIndexArray.size() - 1); index++) {
                    preBitmapIndexArray.set(index, preBitmapIndexArray.get(index + 1));
                }
                //update last item
                preBitmapIndexArray.set(preBitmapIndexArray.size() - 1, canvasBitmapIndex);
            }
        }

        invalidate();
    }

    public void initializeImageHistory() {
        preBitmapArray = new ArrayList<>();
        preBitmapIndexArray = new ArrayList<>();

        // Starts a single-entry history holding a mutable copy of the cleared or loaded canvas, at
        // position 0.
        preBitmapArray.add(canvasBitmap.copy(Bitmap.Config.ARGB_8888, true));
        preBitmapIndexArray.add(preBitmapArray.size() - 1);

        canvasBitmapIndex = preBitmapArray.size() - 1;
    }

    public void updateBitmapHistory() {
        if ((preBitmapIndexArray == null) || (preBitmapArray == null)) {
            return;
        }

        //if the history under into the middle (new item is added), delete all save items
        // after in the middle
        // TODO: more efficiency
        if (preBitmapIndexArray.size() > 0){
            // Trace: history [S0,S1,S2] at position 2; undo goes to position 1 and the visit list
            // becomes [0,1,2,1]. The next stroke rebuilds the list as [S0,S1,S2,S1] and appends
            // S3, so a snapshot reached by undo appears twice.
            ArrayList<Bitmap> newPreBitmapArr = new ArrayList<>();

            for (int index = 0; index < preBitmapIndexArray.size(); index++) {
                newPreBitmapArr.add(preBitmapArray.get(preBitmapIndexArray.get(index)));
            }

            preBitmapArray.clear();
            preBitmapArray.addAll(newPreBitmapArr);

        }

        // With six entries already, every entry shifts left, the oldest falls off and the new copy
        // goes last, so the list never exceeds UNDO_NUM.
        if (preBitmapArray.size() < UNDO_NUM) {
            //still have free space
            preBitmapArray.add(canvasBitmap.copy(Bitmap.Config.ARGB_8888, true));
        } else /* always <= N*/ {
            //shift items left, dropping the oldest
            for (int index = 0;  index < (preBitmapArray.size() - 1); index++) {
                preBitmapArray.set(index, preBitmapArray.get(index + 1));
            }
            //update last item
            preBitmapArray.set(preBitmapArray.size() - 1, canvasBitmap.copy(Bitmap.Config.ARGB_8888, true));
        }
        // the cur is always at end
        canvasBitmapIndex = preBitmapArray.size() - 1;

        // rebuild preIndexArr
        preBitmapIndexArray.clear();
        // After a stroke, the visit list is simply 0..n-1, matching the rebuilt snapshot list.
        for (int index = 0; index < preBitmapArray.size(); index++){
            preBitmapIndexArray.add(index);
        }
    }

    public void loadDrawing(Bitmap drawBitmap) {
        // Fills with the board colour first, so margins left by resizeBitmap show the board.
        drawCanvas.drawColor(boardColor);

        //first, rotate if needed
        Bitmap rotateBitmap = rotateBitmapIfNeeded(drawBitmap);

        //resize bitmap to be fit in the canvas
        Bitmap resizedBitmap = resizeBitmap(rotateBitmap, canvasW, canvasH);
        drawCanvas.drawBitmap(resizedBitmap, 0, 0, canvasPaint);

        // A loaded image restarts history, so undo cannot go back to the drawing before it.
        initializeImageHistory();

        invalidate();
    }

    public Bitmap rotateBitmapIfNeeded(Bitmap drawBitmap) {
        int bitmapW = drawBitmap.getWidth();
        int bitmapH = drawBitmap.getHeight();
        int degree = 0;

        // Landscape images are turned 90 degrees; for example, 1920x1080 becomes 1080x1920. Square
        // or portrait images keep degree 0 but are still copied.
        if (bitmapW > bitmapH) {
            degree = 90;
        }
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.preRotate(degree);

        // The copy is mutable and ARGB_8888 whatever the input's config.
        return Bitmap.createBitmap(drawBitmap, 0, 0, bitmapW, bitmapH,
                                        rotationMatrix, false).copy(Bitmap.Config.ARGB_8888, true);
    }

    public Bitmap resizeBitmap(Bitmap drawBitmap, int tarW, int tarH) {
        // need to adapt the drawing such that it (with the same aspect ratio) still fits the canvas
        int oriW = drawBitmap.getWidth();
        int oriH = drawBitmap.getHeight();

        float scaleW, scaleH, scaleRatio;

        scaleW = ((float) tarW)/oriW;
        scaleH = ((float) tarH)/oriH;
        // The smaller factor keeps the aspect ratio; for example, target 1080x1920 and source
        // 2000x3000 give 0.54 and 0.64, so 0.54 and 1080x1620.
        scaleRatio = Math.min(scaleW, scaleH);
        int newW = (int) (scaleRatio * oriW);
        // Casting to int truncates, so a side may come out one pixel short of the target.
        int newH = (int) (scaleRatio * oriH);

        Bitmap resizeBitmap = Bitmap.createScaledBitmap(drawBitmap, newW, newH, true);

        //bitmap at the target size, leaving the remaining regions empty
        Bitmap bitmapWithBackground = Bitmap.createBitmap(tarW, tarH, Bitmap.Config.ARGB_8888);

        //draw onto that background, centered
        Canvas canvasWithBackground = new Canvas(bitmapWithBackground);
        drawCanvas.drawColor(boardColor);
        // Centres the image: in the example above it is placed at (0, 150), and the uncovered
        // bands stay transparent.
        canvasWithBackground.drawBitmap(resizeBitmap, (tarW - newW) / 2f, (tarH - newH) / 2f, canvasPaint);

        return bitmapWithBackground;
    }

    public void prepareSaveDrawing() {
        drawCanvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
    }
}
