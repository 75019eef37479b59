/*
 * Captures a handwritten signature on Android and turns it into JPEG bytes. The outer TableLayout
 * holds one row containing the inner Drawer view. onTouch records finger positions into Points,
 * adding a (0,0) entry at each pen-down. Drawer replays the whole list as line segments onto the
 * shared mBitmap through mCanvas, followed by a caption with the date and an optional invoice or
 * reference number. GetBitmapImage replays the same points at a reduced scale for printing and
 * also writes a full-size JPEG to a private app file. Input and drawing are gated by Initialized:
 * ClearSig sets it, while LockSig and SetBitmapImage clear it.
 */
package com.zenlatec.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Both constructors run initialize, which reads the screen width and signature settings from
 * Common, so those must be set before the view is created.
 */
public class EzSign extends TableLayout implements View.OnTouchListener {

    TableLayout ezSign;
    private Context thisContext;
    public Bitmap mBitmap;    //equivalent to signature image
    private Canvas mCanvas;    //used to draw on signature image
    private Paint mBitmapPaint;
    private Paint datePaint;    //paint object for date text
    private Paint backgroundPaint;
    public int bitmapWidth;
    public int bitmapHeight;
    private int width;
    private int height;
    private int textSize;

    /**
     * Gate checked by onTouch and DrawSignature; it is set by ClearSig and cleared by LockSig or
     * SetBitmapImage.
     */
    private boolean Initialized = false;

    float sigScale;

    /**
     * Last touch position in view pixels; ACTION_UP resets both to 0.
     */
    float x1 = 0;
    float y1 = 0;
    public Date SigDate;
    /**
     * Caption position in mBitmap pixels: dateX centres the caption and is recomputed whenever the
     * caption text changes, while dateY comes from Common.RM_SigDateTop.
     */
    private int dateX;
    private int dateY;
    /**
     * Caption drawn on the signature: the formatted SigDate, prefixed with the invoice or
     * reference number when one was assigned.
     */
    String printDate = "";

    Drawer mDrawer;

    /**
     * Every recorded touch position in view pixels, in order; a SigPoint at (0,0) separates
     * strokes, so the replay loops start a new line there instead of joining it to the previous
     * stroke.
     */
    public ArrayList<SigPoint> Points;
    /**
     * True while mBitmap holds an image from SetBitmapImage; Draw then skips re-rendering Points,
     * and a Drawer constructor keeps that bitmap.
     */
    boolean UseSuppliedBitmap = false;

    /**
     * to insure that the signature is the same for all customers, we must specify a starting size for the bitmap
    * we then scale to the width of the user screen, and keep the resulting h/w ratio.
     * Thus thewidth will be exactly the same  for all users
     * we get our height from the ratio of the two widths
     */
    private float sigStartWidth = 600;
    private float sigStartHeight = 200;


    private float EndingBitmapWidth = 600; //defualt to 3 inches;
    /**
     * Print width in inches, combined with EndingBitmapWidth to derive the output scale in
     * GetBitmapImage.
     */
    private float printWidth = 3;

    private int sigColor = Color.BLUE;

    private String InvoiceNo = "";

    /**
     * Only stored here; the caption picks it up at the next ClearSig or ReInitialize, because the
     * constructor built the caption while InvoiceNo was still empty.
     */
    public void AssignInvoiceNo(String invoiceNo) {
        InvoiceNo = invoiceNo;
    }

    /**
     * Only exactly 2 selects the 400x133 base size; any other value, including 2.5, selects
     * 600x200. sigStartWidth affects the on-screen size only inside initialize, so call
     * ReInitialize afterwards, whereas GetBitmapImage reads the new values directly.
     */
    public void AssignEndingPrintInches(float endingPrintInches) {
        if (endingPrintInches == 2) {
            sigStartWidth = 400;
            sigStartHeight = 133;
            EndingBitmapWidth = 400;
            printWidth = 2;
        } else {
            sigStartWidth = 600;
            sigStartHeight = 200;
            EndingBitmapWidth = 600;
            printWidth = 3;
        }

    }

    /**
     * Last position added to Points, used by ACTION_MOVE to skip consecutive duplicate points.
     */
    private float lastX;
    private float lastY;

    /**
     * One recorded touch coordinate; the value (0,0) is reserved as the stroke separator.
     */
    public class SigPoint {

        float x;
        float y;

        SigPoint(float ax, float ay) {
            this.x = ax;
            this.y = ay;
        }

    }

    public EzSign(Context context) {
        super(context);
        thisContext = context;
        initialize();
    }

    public EzSign(Context context, AttributeSet attributes) {
        super(context, attributes);
        thisContext = context;
        initialize();
    }

    /**
     * Drops references and recycles mBitmap; afterwards GetBitmapImage, drawing and touch handling
     * rely on nulled fields, so the view must not be used again.
     */
    public void close() {
        try {
            thisContext = null;
            ezSign = null;
            SigDate = null;
            Points = null;
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            mCanvas = null;
            mBitmapPaint = null;
            datePaint = null;
            backgroundPaint = null;
            printDate = null;
            mDrawer = null;
            InvoiceNo = null;
        } catch (Exception e) {
            ErrorLog.LogError(e, "EZSign.close", Common.Debugging);
        }
    }

    /**
     * Builds the paints, sizes and caption from Common settings, rebuilds the child views, then
     * calls ClearSig. Example: sigStartWidth 600 and RM_SigWidth 900 give bitmapHeight 900/600*200
     * = 300, keeping the base 3:1 shape.
     */
    private void initialize() {

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);

        datePaint = new Paint();
        datePaint.setStyle(Paint.Style.FILL);
        datePaint.setTypeface(Typeface.DEFAULT_BOLD);
        datePaint.setColor(Color.BLACK);
        datePaint.setAntiAlias(true);

        textSize = Common.RM_SigDateFontSize;
        dateY = Common.RM_SigDateTop;

        // width and height decide whether Drawer creates mBitmap at all, and they also serve as
        // the dimensions in ColorTest.
        width = Common.ScreenWidth;

        // Example: ScreenWidth 1200 gives sigScale 600/1200 = 0.5 and height 200/0.5 = 400. A
        // screen width of 0 makes sigScale infinite and height 0, which stops Drawer from creating
        // mBitmap.
        sigScale = sigStartWidth / width;
        height = (int) ((float) sigStartHeight / sigScale);
        bitmapWidth = Common.RM_SigWidth;
        bitmapHeight = (int) (((float) Common.RM_SigWidth / (float) sigStartWidth) * (float) sigStartHeight);

        try {
            // RM_SigColorRGB is read as "r,g,b" decimals; fewer than three parts or any parse
            // error leaves the default blue.
            if (!"".equals(Common.RM_SigColorRGB)) {
                String[] values = Common.RM_SigColorRGB.split(",");
                if (values.length >= 3) {
                    sigColor = Color.rgb(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()));
                }
            }
        } catch (Exception e2) {
        }

        datePaint.setTextSize(textSize);

        SigDate = new Date();

        // The same caption logic is repeated in ClearSig; the reference label is used when the
        // current customer is flagged as a delivery reference customer.
        if ("".equals(InvoiceNo)) {
            printDate = DateFormat.format(Common.RM_DateFormat + " hh:mm:ss", SigDate).toString();
        } else {
            if (Common.CurrentCustomer.DeliveryReferenceCustomer) {
                printDate = "Reference No: " + InvoiceNo + "    " + DateFormat.format(Common.RM_DateFormat + " hh:mm:ss", SigDate).toString();
            } else {
                printDate = "InvoiceNo: " + InvoiceNo + "    " + DateFormat.format(Common.RM_DateFormat + " hh:mm:ss", SigDate).toString();
            }
        }

        Rect bounds = new Rect();

        datePaint.getTextBounds(printDate, 0, printDate.length(), bounds);

        // Centres the caption: bitmapWidth 900 and a caption 300 pixels wide give dateX 450 - 150
        // = 300. A caption wider than the bitmap yields a negative x.
        dateX = (bitmapWidth / 2) - (bounds.width() / 2);

        UseSuppliedBitmap = false;

        Points = new ArrayList<SigPoint>();
        ezSign = this;
        ezSign.setOnTouchListener(this);
        TableLayout.LayoutParams trlp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams drawerLayout = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, bitmapHeight);
        trlp.gravity = Gravity.CENTER;
        drawerLayout.gravity = Gravity.CENTER;
        ezSign.setLayoutParams(trlp);
        ezSign.setGravity(Gravity.CENTER);
        // Removing the existing views first keeps ReInitialize from stacking a second signature
        // row.
        ezSign.removeAllViews();

        TableRow trSignature = new TableRow(thisContext);
        trSignature.setLayoutParams(trlp);
        trSignature.setGravity(Gravity.CENTER);

        mDrawer = new Drawer(thisContext);
        mDrawer.setLayoutParams(drawerLayout);
        trSignature.addView(mDrawer, drawerLayout);
        ezSign.addView(trSignature);

        // ClearSig whitens mBitmap through its Drawer construction, stamps SigDate and sets
        // Initialized, so a new widget accepts touches immediately.
        ClearSig();


    }


    /**
     * True when the view is disabled or Initialized is false, as after LockSig or SetBitmapImage.
     */
    public boolean IsSigLocked() {
        return !isEnabled() || !Initialized;
    }

    /**
     * Starts a new, empty signature: it discards the points, whitens mBitmap, stamps a fresh
     * SigDate and caption, and unlocks input.
     */
    public void ClearSig() {
        try {
            UseSuppliedBitmap = false;
            Points = new ArrayList<SigPoint>();

            try {
                mBitmap.eraseColor(Color.WHITE);
            } catch (Exception e1) {
            }

            // The new Drawer is discarded; only its constructor matters. Because UseSuppliedBitmap
            // was just set false, it replaces mBitmap, mCanvas and mBitmapPaint with a new white
            // bitmap of bitmapWidth x bitmapHeight.
            new Drawer(thisContext);
            SigDate = new Date();

            if ("".equals(InvoiceNo)) {
                printDate = DateFormat.format(Common.RM_DateFormat + " hh:mm:ss", SigDate).toString();
            } else {
                if (Common.CurrentCustomer.DeliveryReferenceCustomer) {
                    printDate = "Reference No: " + InvoiceNo + "    " + DateFormat.format(Common.RM_DateFormat + " hh:mm:ss", SigDate).toString();
                } else {
                    printDate = "InvoiceNo: " + InvoiceNo + "    " + DateFormat.format(Common.RM_DateFormat + " hh:mm:ss", SigDate).toString();
                }
            }
            Rect bounds = new Rect();
            datePaint.getTextBounds(printDate, 0, printDate.length(), bounds);
            dateX = (bitmapWidth / 2) - (bounds.width() / 2);
            // Unlocks input: onTouch and DrawSignature return early until this is true.
            Initialized = true;
            mDrawer.invalidate();
            Thread.yield();

        } catch (Exception e) {
            ErrorLog.LogError(e, "EZSign: ClearSig", true);
        }
    }

    /**
     * Keeps the current drawing but makes onTouch ignore input and DrawSignature stop rendering;
     * ClearSig unlocks it again.
     */
    public void LockSig () {
        Initialized=false;
    }

    /**
     * Rebuilds the sizes, caption, child views and an empty signature; use it after
     * AssignEndingPrintInches or after Common settings change.
     */
    public void ReInitialize() {
        initialize();
    }

    /**
     * Requests a redraw and also renders Points and the caption into mBitmap right away, without
     * waiting for onDraw.
     */
    public void InvalidateDrawer () {
        if (mDrawer != null) {
            mDrawer.invalidate();
            Thread.yield();
            mDrawer.DrawSignature();
        }
    }

    /**
     * Returns a print-sized JPEG of the signature. As a side effect it writes a quality-100 JPEG
     * of the current mBitmap, stretched to the base size, to the private file SignatureImage.
     */
    public byte[] GetBitmapImage() {
        // The saved copy is mBitmap stretched to sigStartWidth x sigStartHeight (600x200 or
        // 400x133), whatever the screen size.
        Bitmap originalBitmap=Bitmap.createScaledBitmap(mBitmap, (int)sigStartWidth, (int)sigStartHeight, true);

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        originalBitmap.compress(Bitmap.CompressFormat.JPEG,100,bytearrayoutputstream);
        originalBitmap.recycle();

        try {
            //now save a copy with full data
            FileOutputStream fos = thisContext.openFileOutput("SignatureImage", 0);
            // An empty encoding is stored as a single zero byte rather than an empty file; write
            // failures are ignored and do not affect the returned bytes.
            if (bytearrayoutputstream.toByteArray().length == 0) {
                fos.write(0);
            } else {
                fos.write(bytearrayoutputstream.toByteArray());
            }
            fos.close();
        } catch (Exception e2) {

        }


        //scale the on-screen signature down to the printed width
        float ratio = bitmapWidth / EndingBitmapWidth;

        float drawroutineratio = ratio * printWidth;//printWidth is 3 or 2 inches

        // Example: bitmapWidth 900 at 3 inches gives ratio 900/600 = 1.5 and drawroutineratio 4.5,
        // so the new bitmap is 200x66. Because the ratio divides bitmapWidth back out, the width
        // works out to EndingBitmapWidth / printWidth, about 200 pixels with either setting.
        Bitmap newBitmap = Bitmap.createBitmap((int) ((float) bitmapWidth / drawroutineratio), (int) ((float) bitmapHeight / drawroutineratio), Bitmap.Config.ARGB_8888);


        Canvas mCanvas = new Canvas(newBitmap);

        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBitmapPaint.isFilterBitmap();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setColor(sigColor);

        // The pen width, text size and every coordinate are divided by the same ratio, so the
        // printed image keeps the on-screen proportions.
        mBitmapPaint.setStrokeWidth(Common.RM_SigPenWidth / drawroutineratio);

        newBitmap.eraseColor(Color.WHITE);

        Paint localDatePaint = new Paint();
        localDatePaint.setStyle(Paint.Style.FILL);
        localDatePaint.setTypeface(Typeface.DEFAULT_BOLD);
        localDatePaint.setColor(Color.BLACK);
        localDatePaint.setAntiAlias(true);
        localDatePaint.setTextSize(textSize / drawroutineratio);//when scaled..

        //now draw on the new bitmap all sig info, including date
        float lineX1 = 0;
        float lineY1 = 0;

        // Replays Points from their stored view coordinates instead of scaling mBitmap; the (0,0)
        // handling matches DrawSignature.
        for (SigPoint point : Points) {
            if (lineX1 == 0 && lineY1 == 0) {
                lineX1 = point.x / drawroutineratio;
                lineY1 = point.y / drawroutineratio;
            } else {
                // A (0,0) separator resets the start to zero, so the next point becomes a fresh
                // start instead of the end of a line.
                if (point.x == 0 && point.y == 0) {
                    lineX1 = point.x / drawroutineratio;
                    lineY1 = point.y / drawroutineratio;
                } else {
                    //since our main signature bitmap is larger, the points have to match scale.
                    //so just divide out their remainders.
                    mCanvas.drawLine(lineX1, lineY1, point.x / drawroutineratio, point.y / drawroutineratio, mBitmapPaint);
                    lineX1 = point.x / drawroutineratio;
                    lineY1 = point.y / drawroutineratio;
                }
            }
        }

        mCanvas.drawText(printDate, dateX / drawroutineratio, dateY / drawroutineratio, localDatePaint);

        ByteArrayOutputStream Baos = new ByteArrayOutputStream();
        // The returned image uses JPEG quality 50, unlike the quality-100 file copy.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 50, Baos);

        newBitmap.recycle();

        return Baos.toByteArray();

    }

    /**
     * Shows a stored image in place of the touch drawing and locks input; BitmapScaler sizes it
     * from bitmapWidth. Points, mCanvas and printDate are left unchanged, so GetBitmapImage still
     * renders the points rather than this image.
     */
    public void SetBitmapImage(byte[] image) {
        // UseSuppliedBitmap keeps a Drawer built later from replacing mBitmap with a blank
        // bitmap.
        UseSuppliedBitmap = true;
        //create specific size, let it do ratio
        BitmapScaler bs = new BitmapScaler(image, bitmapWidth);

        // With Initialized false, touches are ignored and DrawSignature does nothing.
        Initialized = false;
        mBitmap = bs.getScaled();
        mDrawer.invalidate();
        mDrawer.DrawSignature();
    }

    /**
     * Inner view that displays mBitmap. It shares mBitmap, mCanvas, mBitmapPaint and Points with
     * the outer class, so constructing one resets the shared drawing state.
     */
    public class Drawer extends View {
        public Drawer(Context context) {
            super(context);

            if (!UseSuppliedBitmap) {
                // With no usable screen size, no bitmap is created and mBitmap keeps its previous
                // value, which may be null.
                if (width <= 0 || height <= 0) {
                    return;
                }
                mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
                mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mBitmapPaint.isFilterBitmap();
                mBitmapPaint.setAntiAlias(true);
                mBitmapPaint.setColor(sigColor);
                mBitmapPaint.setStrokeWidth(Common.RM_SigPenWidth);
                mBitmap.eraseColor(Color.WHITE);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Draw(canvas);
        }

        /**
         * Paints the current mBitmap first and then renders Points into it, so newly added lines
         * appear on the next redraw; the touch handlers call Draw directly to render them before
         * that redraw.
         */
        public void Draw(Canvas canvas) {
            if (canvas != null) {//shows exceptions for nil point for canvas
                canvas.drawBitmap(mBitmap, 0, 0, backgroundPaint);
                if (!UseSuppliedBitmap) {
                    DrawSignature();
                }
            }
        }

        /**
         * Redraws every stored segment and the caption on each call rather than only new points,
         * so the cost grows with the signature's length; existing segments are painted over
         * themselves.
         */
        public void DrawSignature() {
            if (!Initialized) return;
            if (mCanvas == null) return;
            float lineX1 = 0;
            float lineY1 = 0;
            for (SigPoint point : Points) {
                // The start is (0,0) at the beginning and after each separator, so the first point
                // of a stroke only sets the start and no line is drawn to it from the origin.
                if (lineX1 == 0 && lineY1 == 0) {
                    lineX1 = point.x;
                    lineY1 = point.y;
                } else {
                    if (point.x == 0 && point.y == 0) {
                        lineX1 = point.x;
                        lineY1 = point.y;
                    } else {
                        mCanvas.drawLine(lineX1, lineY1, point.x, point.y, mBitmapPaint);
                        lineX1 = point.x;
                        lineY1 = point.y;
                    }
                }
            }
            mCanvas.drawText(printDate, dateX, dateY, datePaint);
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true while locked still consumes the events, so nothing else receives them.
        if (!Initialized) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The (0,0) separator keeps this stroke from being joined to the end of the
                // previous one when the points are replayed.
                Points.add(new SigPoint(0, 0)); //so we know to lift
                x1 = event.getX();
                y1 = event.getY();
                Points.add(new SigPoint(x1, y1));
                lastX = x1;
                lastY = y1;
                view.invalidate();
                mDrawer.invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x2 = event.getX();
                float y2 = event.getY();
                // Moves are clamped to at least 1 on each axis, so a moved point is never stored
                // as the (0,0) separator; a drag to x = -5 is stored as x = 1.
                x2 = x2 > 0 ? x2 : 1;
                y2 = y2 > 0 ? y2 : 1;
                x1 = x1 == 0 ? x2 : x1;
                y1 = y1 == 0 ? y2 : y1;
                // A held finger reporting the same position does not grow the list.
                if (!(x2 == lastX && y2 == lastY)) {//don't overwrite dupes
                    Points.add(new SigPoint(x2, y2));
                    lastX = x2;
                    lastY = y2;
                }
                x1 = x2;
                y1 = y2;
                view.invalidate();
                mDrawer.invalidate();
                // Renders the new segment into mBitmap now, so the invalidated view shows it on
                // its next redraw.
                mDrawer.Draw(mCanvas);
                return true;
            case MotionEvent.ACTION_UP:
                // Zeroing x1 and y1 marks that no stroke is in progress; the next stroke gets its
                // separator from ACTION_DOWN.
                x1 = 0; //reset touch
                y1 = 0;
                view.invalidate();
                mDrawer.invalidate();
                mDrawer.Draw(mCanvas);
                return true;
        }
        return false;
    }

    /**
     * This method returns the screens density being used in the device.
     *
     * @return System Density
     */
    public float getDensity() {
        // Reads the density from the application context held in Common, not from this view's
        // context.
        return Common.ApplicationContext.getResources().getDisplayMetrics().density;
    }

    /**
     * This method converts the default pixels value to current density
     * specific pixels.
     *
     * @param pixelsValue Pixels value to converted
     */
    public int convertPixtoDip(int pixelsValue) {
        //Note: 0.5 is being added to round the value to its near whole number .. 	0.9 to 1 and 1.4 to 1 but 1.6 to 2
        return (int) ((float) (pixelsValue * getDensity()) + 0.5f);
    }

    /**
     * This method converts the current density specific pixels value to
     * default pixels.
     *
     * @param pixelsValue Pixels value to be converted
     */
    public int convertDiptoPix(int pixelsValue) {
        // Roughly reverses convertPixtoDip: at density 1.5, 23 gives (23 - 0.5) / 1.5 = 15.
        return (int) ((float) (pixelsValue - 0.5f) / getDensity());
    }

    /**
     * Decodes an image reduced so its longer side is near width, using a power-of-two sample size.
     * The first decode only reads the dimensions, without allocating pixels.
     */
    static Bitmap decodeImageBytes(byte[] data, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        if (options.outHeight > width || options.outWidth > width) {
            final double heightRatio = (double) width / (double) Math.max(options.outHeight, options.outWidth);
            // The exponent is log base 0.5 of the ratio, rounded. A 1600-pixel side with width 400
            // gives ratio 0.25, exponent 2 and sample size 4, so 400 pixels. A 1000-pixel side
            // gives ratio 0.4, exponent round(1.32) = 1 and sample size 2, so 500 pixels, which
            // can exceed width.
            options.inSampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(heightRatio) / Math.log(0.5d)));
        } else {
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(data, 0, data.length, options);

    }


    /**
     * Re-encodes the given image at its own size as a quality-100 JPEG, writes it to the private
     * file SignatureImage and returns the bytes; the target size passed to getResizedBitmap is the
     * source size, so nothing is scaled.
     */
    public byte[] get2InchBitmapBytes(byte[] image) {
        try {
            File file2 = new File("SignatureImage");
            file2.delete();
        } catch (Exception e) {

        }
        Bitmap originalBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        Bitmap resizedBitmap = getResizedBitmap(originalBitmap, originalBitmap.getWidth(), originalBitmap.getHeight());

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
        resizedBitmap.recycle();

        try {
            //now save a copy with full data
            FileOutputStream fos = thisContext.openFileOutput("SignatureImage", 0);
            // As in GetBitmapImage, an empty encoding is stored as a single zero byte and write
            // errors are ignored.
            if (bytearrayoutputstream.toByteArray().length == 0) {
                fos.write(0);
            } else {
                fos.write(bytearrayoutputstream.toByteArray());
            }
            fos.close();

        } catch (Exception e) {

        }

        return bytearrayoutputstream.toByteArray();

    }

    /**
     * Scales through a matrix passed to Bitmap.createBitmap. newWidth and newHeight also select
     * the top-left source region, so they must not exceed bm's size. With bm's own size, as
     * get2InchBitmapBytes passes, the scale is 1 and the result is a same-size copy.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        //RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, newWidth, newHeight, matrix, true);
        return resizedBitmap;
    }

    /**
     * Decodes an image reduced to fit within width x height, using the larger of the two
     * rounded-up size ratios as the sample size; for example, 1000x300 into 400x200 gives ratios 2
     * and 3, so 3 is requested. Images already within the bounds are decoded at full size.
     */
    Bitmap ShrinkBitmap(byte[] image, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        final int heightRatio = (int) Math.ceil((float) options.outHeight / (float) height);
        final int widthRatio = (int) Math.ceil((float) options.outWidth / (float) width);
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(image, 0, image.length, options);
    }

    /**
     * Turns each ARGB pixel into black whose alpha is the inverse of the pixel's blue byte: blue
     * 0xFF becomes fully transparent and blue 0x00 becomes opaque black. It overwrites the input
     * array, and the result takes its size from the width and height fields, so pixels must hold
     * at least width x height entries.
     */
    private Bitmap ColorTest(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            // Shifting by 24 moves the blue byte into the alpha position; the complement inverts
            // it, and the final mask zeroes the colour channels.
            pixels[i] = ~((pixels[i] << 24) & 0xff000000) & 0xff000000;
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
